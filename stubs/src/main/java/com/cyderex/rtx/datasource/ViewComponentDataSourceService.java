// Stand-in for the platform class com.cyderex.rtx.datasource.ViewComponentDataSourceService.
package com.cyderex.rtx.datasource;

import com.cyderex.data.ds.DataSource;
import com.cyderex.data.ds.DataSourceRegistry;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;

import org.dom4j.Element;

/** The base of view components over the domain database. */
public abstract class ViewComponentDataSourceService extends com.cyderex.rtx.components.AbstractViewComponentService implements DataSourceComponent {
	protected final DomainModel domainModel;
	protected final Query query;
	protected final ClassModel classModel;
	protected final ComponentHelper componentHelper;

	public ViewComponentDataSourceService(String id, RTXManager manager, Element descr) throws RTXException {
		super(id, manager, descr);
		DataSourceSupport support = new DataSourceSupport(manager, descr);
		domainModel = support.domainModel;
		query = support.query;
		classModel = support.classModel;
		componentHelper = new ComponentHelper(this, descr, classModel);
	}

	public DataSource getDataSource() {
		return DataSourceRegistry.getDataSource(domainModel);
	}

	/** The main query as it runs in this request. */
	public Query getQuery(NavigationContext context) throws RTXException {
		return query;
	}

	protected PersisterHandler createPersisterHandler(NavigationContext context) throws RTXException {
		return DataSourceSupport.createPersisterHandler(domainModel, this, context);
	}
}
