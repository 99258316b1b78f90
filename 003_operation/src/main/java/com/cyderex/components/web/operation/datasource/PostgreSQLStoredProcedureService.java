/*
 * Runs a stored procedure through a SELECT statement on a Hibernate-backed session and returns its
 * result rows as column arrays. execute builds the SQL with one placeholder per input and in-out
 * parameter, prepares it on the session's JDBC connection, binds the values and reads every row.
 * Output and in-out values are collected per row and then regrouped so that each parameter name
 * maps to an array with one element per row. The session is committed on success and rolled back
 * on failure, and all statements, result sets and binding resources are closed afterwards.
 */
package com.cyderex.components.web.operation.datasource;

import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.hibernate.HibernateSession;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.context.NavigationContext;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.hibernate.jdbc.Work;

public class PostgreSQLStoredProcedureService extends StoredProcedureService {

	public PostgreSQLStoredProcedureService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
	}

	@Override
	public Object execute(NavigationContext context) throws RTXException {
		final PreparedStatement stmt[] = new PreparedStatement[1];
		ResultSet resultSet = null;
		List<Closeable> closeables = new ArrayList<Closeable>();
		DataSourceSession dataSourceSession = null;
		try {
			dataSourceSession = getDataSource().openSession(getTransactionHandler(context));
			StringBuffer buf = new StringBuffer();
			buf.append("SELECT ");
			// With plainResult the statement is "SELECT proc(...)", so the call yields a single
			// value; otherwise "SELECT * FROM proc(...)" treats the procedure as a row source.
			if(!plainResult) {
				buf.append("* FROM ");
			}
			buf.append(statement);
			buf.append('(');
			// Output parameters get no placeholder; for example two inputs and one in-out give
			// "proc(?, ?, ?)".
			int paramsCount = inputParamList.length + inOutputParamList.length;
			for (int i = 0; i < paramsCount; i++) {
				if(i > 0) {
					buf.append( ", ");
				}
				buf.append('?');		
			}
			buf.append(')');
			logDebug("Executing procedure: " + buf.toString());
			try {
				((HibernateSession) dataSourceSession)
				.getWrappedSession().doWork(new Work() {
					public void execute (final Connection connection) throws SQLException 
					{
						// The one-element array lets the anonymous Work store the statement where
						// the enclosing method can still read and close it.
						stmt[0] = connection.prepareStatement(buf.toString()); 
					}    
				});
			} catch ( Exception e ) {
				throw new RTXException(e);
			}
			// Inputs are bound before in-outs, each at the index recorded for it, and resources
			// opened while binding are collected into closeables for the finally block.
			for(int k = 0; k < inputParamList.length; k++) {
				setParameterValue(stmt[0], inputParamList[k], inputIndices[k], context, closeables);
			}
			for(int k = 0; k < inOutputParamList.length; k++) {
				setParameterValue(stmt[0], inOutputParamList[k], inOutputIndices[k], context, closeables);
			}
			resultSet = stmt[0].executeQuery();
			List<Map<Object, Object>> dataList = new ArrayList<Map<Object,Object>>();
			// Each row becomes a map from parameter name to value, read through
			// invokeResultSetGetter so that type-specific conversion applies.
			while(resultSet.next()) {
				Map<Object, Object> data = new HashMap<Object, Object>();
				for(int k = 0; k < outputParamList.length; k++) {
					Object value = invokeResultSetGetter(outputParamList[k][TYPE], resultSet, outputIndices[k], context);
					data.put(outputParamList[k][NAME], value);
					logOutput(outputParamList[k], outputIndices[k], value);
				}
				for(int k = 0; k < inOutputParamList.length; k++) {
					Object value = invokeResultSetGetter(inOutputParamList[k][TYPE], resultSet, inOutputIndices[k], context);
					data.put(inOutputParamList[k][NAME], value);
					logOutput(inOutputParamList[k], inOutputIndices[k], value);
				}
				dataList.add(data);
			}
			DefaultOperationBean bean = new DefaultOperationBean();
			// Rows are regrouped into one array per name; three rows give arrays of length three,
			// and no rows give empty arrays under every output name.
			for(int j = 0; j < outputParamList.length; j++) {
				String name = outputParamList[j][NAME];
				Object[] values = new Object[dataList.size()];
				for(int k = 0; k < dataList.size(); k++) {
					Map<Object, Object> map = dataList.get(k);
					values[k] = map.get(name);
				}
				bean.put(name, values);
			}
			for(int j = 0; j < inOutputParamList.length; j++) {
				String name = inOutputParamList[j][NAME];
				Object[] values = new Object[dataList.size()];
				for(int k = 0; k < dataList.size(); k++) {
					Map<Object, Object> map = dataList.get(k);
					values[k] = map.get(name);
				}
				bean.put(name, values);
			}
			commitSession(dataSourceSession);
			return bean;
		} catch (Throwable e) {
			rollbackSession(dataSourceSession);
			logError("Unable to execute the stored procedure component service",
					e);
			DefaultOperationBean bean = new DefaultOperationBean(false);
			bean.setErrorMessage(e.getLocalizedMessage());
			bean.setException(e);
			return bean;
		} finally {
			// The statement and closeables created while binding parameters are closed before the session.
			close(resultSet, stmt[0]);
			close(closeables);
			closeSession(dataSourceSession);
		}
	}

	@Override
	protected Object invokeResultSetGetter(String webmlType, ResultSet resultSet, int index, NavigationContext context) 
				throws IllegalAccessException, InvocationTargetException, RTXException, FileNotFoundException, SQLException, IOException {
		// A "blob" column is read as a binary stream and wrapped by toBlob; every other type goes
		// to the inherited getter.
		if("blob".equals(webmlType)) {
			return toBlob(context, resultSet.getBinaryStream(index));
		} else {
			return super.invokeResultSetGetter(webmlType, resultSet, index, context);
		}
	}

}
