// Stand-in helper shared by the platform data-source component bases (com.cyderex.rtx.datasource.DataSourceSupport).
package com.cyderex.rtx.datasource;

import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.context.NavigationContext;

import org.dom4j.Element;

/**
 * What the data-source bases read from a descriptor: the domain model of the manager, the main query (child
 * {@code <Query class=...>}) and its class, else the class of a child {@code <Class>} text.
 */
class DataSourceSupport {
	final DomainModel domainModel;
	final Query query;
	final ClassModel classModel;

	DataSourceSupport(RTXManager manager, Element descr) throws RTXException {
		domainModel = manager.getModelService().getDomainModel();
		Element q = descr == null ? null : descr.element("Query");
		query = q == null || q.attributeValue("class") == null ? null : QueryBuilder.configure(q).build();
		String classId = query != null ? query.getDataBinding() : descr == null ? null : descr.elementTextTrim("Class");
		classModel = domainModel.getClassModel(classId);
	}

	static PersisterHandler createPersisterHandler(DomainModel domainModel, Service owner, NavigationContext context) {
		return new ContextAwarePersisterHandler(domainModel, context,
				owner.getAdapter(OperationDecoratorService.class).isDomainModelValidationEnabled(), owner.getManager());
	}
}
