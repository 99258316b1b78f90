/*
 * Runs the component's query without paging and turns every result row into a map. It stores the
 * list, its size and a current index, computed from the navigation context, in a SimpleListBean.
 * getResultBean takes the bean from the superclass and computes the current index only when it is
 * still -1.
 */
package com.cyderex.components.web.content.datasource;

import com.cyderex.components.web.content.beans.SimpleListBean;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.query.Queries;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultAdapter;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ViewComponentBean;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.datasource.ViewComponentDataSourceService;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class SimpleListService extends ViewComponentDataSourceService {
	
	public SimpleListService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
	}

	@Override
	protected ViewComponentBean getResultBean(NavigationContext context) throws RTXException {
		// The cast assumes the superclass returns a SimpleListBean for this service.
		SimpleListBean componentBean = (SimpleListBean) super.getResultBean(context);
		// A null bean is returned as is, and a bean whose index is already set keeps it.
		if (componentBean != null && componentBean.getCurrentIndex() == -1) {
			componentBean.setCurrentIndex(componentHelper.getCurrentIndex((List<Map<Object, Object>>) componentBean.getData(), context));
		}
		return componentBean;
	}

	@Override
	public SimpleListBean createResultBean(NavigationContext context) throws RTXException {
		SimpleListBean bean = new SimpleListBean();	
		DataSourceSession dataSourceSession = null;
		try {
			QueryContext queryContext = createQueryContext(context);
			// The empty policy yields a bean with size 0, no data and no index set here, so
			// getResultBean may later compute the index against null data.
			if (Queries.isEmptyPolicyApplicable(query, queryContext, domainModel)) {
				bean.setDataSize(0);
				return bean;
			}	
			dataSourceSession = getDataSource().openSession();			
			// The whole result is read into memory as a list of maps before the size and index are
			// derived.
			List<Map<Object, Object>> data = ResultAdapter.toMapList(dataSourceSession.iterate(getQuery(context), queryContext));
			bean.setData(data);
			bean.setDataSize(data.size());
			bean.setCurrentIndex(componentHelper.getCurrentIndex(data, context));
			logKeys("", data, classModel, context);
		} 
		catch (Throwable t) {
			logError("Could not execute simple-list component service", t);
			throw new RTXException("Could not execute simple-list component service", t);
		} 
		finally {
			closeSession(dataSourceSession);			
		}
		return bean;
	}
}
