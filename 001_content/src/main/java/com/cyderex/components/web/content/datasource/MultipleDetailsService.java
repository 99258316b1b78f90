/*
 * Runs the component's query without paging and returns every result row in a view bean. The rows
 * appear both as a list of maps keyed by result header and as one array per column. An
 * empty-policy check returns an empty bean before any session is opened. The session opened
 * afterwards is closed in the finally block on every path.
 */
package com.cyderex.components.web.content.datasource;

import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.query.Queries;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultAdapter;
import com.cyderex.data.query.ResultHeader;
import com.cyderex.data.query.ResultList;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultViewComponentBean;
import com.cyderex.rtx.beans.ViewComponentBean;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.datasource.ViewComponentDataSourceService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Multiple detail view component service needed to calculate the data bean and
 * after the components bean properties.
 */
public class MultipleDetailsService
	extends ViewComponentDataSourceService {

	/**
	 * @param id           service id
	 * @param rtx          the RTX manager
	 * @param descr        the component descriptor
	 * @throws RTXException
	 */
	public MultipleDetailsService(String id, RTXManager rtx, Element descr) 
		throws RTXException {
		super(id, rtx, descr);
	}
	

	/**
	 * Creates the result bean.
	 * 
	 * @param context the navigation context.
	 * @return the component bean.
	 */
	@Override
	public ViewComponentBean createResultBean(NavigationContext context)
			throws RTXException {
		
		DefaultViewComponentBean bean = new DefaultViewComponentBean();
		
		DataSourceSession dataSourceSession = null;
		try {
			QueryContext queryContext = createQueryContext(context);
			
			if (Queries.isEmptyPolicyApplicable(query, queryContext, domainModel)) {
				bean.setDataSize(0);
				return bean;
			}
			
			dataSourceSession = getDataSource().openSession();
			ResultList<Object> resultList = dataSourceSession.list(
					getQuery(context), queryContext);
			// Rows keep the query's order, and each becomes a map keyed by result header.
			List<Map<Object, Object>> data = new ArrayList<Map<Object, Object>>();
			for (Object row : resultList) {
                data.add(ResultAdapter.toMap(resultList.getHeaders(), 
                        row));
			}
			// transpose regroups the same result by column; each column is stored as
			// "<headerId>Array", for example "nameArray".
			for (Map.Entry<ResultHeader, Object[]> entry : ResultAdapter.transpose(
					resultList).entrySet()) {
				bean.put(entry.getKey().getId() + "Array", entry.getValue());
			}

			bean.setData(data);
			bean.setDataSize(data.size());

			logKeys("", data, classModel, context);

			return bean;
		} catch (Throwable t) {
			// Any failure, including runtime errors, is logged and rethrown wrapped in
			// RTXException.
			logError("Could not execute multiple-details view component service", t);
			throw new RTXException(
					"Could not execute multiple-details view component service", 
					t);
		} finally {
			closeSession(dataSourceSession);
		}
	}
}
