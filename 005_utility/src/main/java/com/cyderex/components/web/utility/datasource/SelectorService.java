/*
 * Runs the inherited query against the data source and returns each result column as an array in
 * the bean. When the query's empty policy applies, no session is opened and dataSize 0 is
 * returned. Otherwise the rows are listed, transposed into one array per header and stored under
 * "<header id>Array". Inside an operation, a failure becomes result code "error", and an empty
 * result uses "success.Not Found" only when that outgoing link is configured.
 */
package com.cyderex.components.web.utility.datasource;

import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.query.Queries;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultAdapter;
import com.cyderex.data.query.ResultHeader;
import com.cyderex.data.query.ResultList;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.HybridComponentBean;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.components.TransactionAwareService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.datasource.HybridComponentDataSourceService;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class SelectorService extends HybridComponentDataSourceService implements
		TransactionAwareService {

	public SelectorService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);
	}

	@Override
	public HybridComponentBean createResultBean(NavigationContext context)
			throws RTXException {
		HybridComponentBean bean = new HybridComponentBean();
		DataSourceSession dataSourceSession = null;
		try {
			QueryContext queryContext = createQueryContext(context);
			// query, domainModel and classModel are inherited fields; the empty-policy check
			// returns before any session is opened.
			if (Queries.isEmptyPolicyApplicable(query, queryContext,
					domainModel)) {
				bean.setDataSize(0);
				return bean;
			} else {
				dataSourceSession = getDataSource().openSession(
						getTransactionHandler(context));
				ResultList<Object> resultList = dataSourceSession.list(
						getQuery(context), queryContext);
				Map<ResultHeader, Object[]> results = ResultAdapter
						.transpose(resultList);
				// Each column is stored under its header id plus "Array", so header id "name"
				// gives the key "nameArray".
				for (Map.Entry<ResultHeader, Object[]> entry : results.entrySet()) {
					bean.put(entry.getKey().getId() + "Array", entry.getValue());
				}
				bean.setDataSize(resultList.size());
				// The not-found code is set only inside an operation with zero rows and a
				// non-blank outgoing link for that code; in every other case the bean keeps its
				// default result code.
				String code = "success.Not Found";
				if (resultList.size() == 0
						&& context.getBoolean("com.cyderex.rtx.IN_OPERATION",
								Scope.REQUEST)
						&& !StringUtils
								.isBlank(getAdapter(OperationDecoratorService.class)
										.getPrimaryOutgoingLink(code))) {
					bean.setResultCode(code);
				}
				logKeys("", resultList, classModel, context);
			}
		} catch (Throwable t) {
			logError("Could not execute selector component service", t);
			// Inside an operation the partly filled bean is replaced by one with result code
			// "error"; otherwise the failure is rethrown as an RTXException.
			if (context.getBoolean("com.cyderex.rtx.IN_OPERATION", Scope.REQUEST)) {
				bean = new HybridComponentBean();
				bean.setResultCode("error");
			} else {
				throw new RTXException(t);
			}
		} finally {
			closeSession(dataSourceSession);
		}
		return bean;
	}
}
