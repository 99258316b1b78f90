/*
 * Runs one configured database stored procedure through JDBC and turns its results into an
 * operation bean. The constructor reads the descriptor once into parallel name/type and position
 * arrays for input, output and input/output parameters and for nested result sets, and sets
 * database-specific flags from the data source type. Each execute call builds a JDBC call escape
 * string, binds inputs taken from request-scope context values through reflective setters chosen
 * by type name, registers outputs, runs the call, reads values back through reflective getters and
 * gathers them into one array per output name. Static maps built at class load tie each type name
 * to a java.sql.Types code, a Java class and getter and setter Methods, with a fallback registered
 * under an empty type name.
 */
package com.cyderex.components.web.operation.datasource;

import com.cyderex.data.blob.FileBlob;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.hibernate.HibernateSession;
import com.cyderex.data.model.DatabaseDataSourceModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.blob.Blobs;
import com.cyderex.rtx.blob.VolatileResources;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.datasource.OperationDataSourceService;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.jdbc.Work;

/**
 * Configuration is fixed per descriptor at construction; execute keeps each call's statement,
 * result set and bound streams in locals rather than in fields.
 */
public class StoredProcedureService extends OperationDataSourceService {

	/**
	 * Type-name to java.sql.Types code, used both to register output parameters and to bind SQL
	 * NULL; each use site falls back to VARCHAR for names not listed here.
	 */
	protected static final Map<String, Integer> XOPEN_TYPES = new HashMap<String, Integer>();
	
	/**
	 * Java class that a type's string value is converted to before binding, and also the second
	 * parameter type used to look up the setter overload.
	 */
	protected static final Map<String, Class<?>> JAVA_TYPES = new HashMap<String, Class<?>>();

	/**
	 * CallableStatement getters taking one int index, keyed by type name; used to read OUT
	 * parameters.
	 */
	protected static final Map<String, Method> STATEMENT_GETTER_METHODS = new HashMap<String, Method>();

	/**
	 * ResultSet getters with the same keys as the statement getters, used to read columns of
	 * returned rows.
	 */
	protected static final Map<String, Method> RESULT_SET_GETTER_METHODS = new HashMap<String, Method>();

	/**
	 * PreparedStatement setters keyed by type name; blob inputs never reach this map because
	 * setParameterValue handles them in a separate branch.
	 */
	protected static final Map<String, Method> STATEMENT_SETTER_METHODS = new HashMap<String, Method>();

	static {
		// Several names share a code: password, string and url all register as VARCHAR, and float
		// registers as DOUBLE.
		XOPEN_TYPES.put("decimal", new Integer(Types.NUMERIC));
		XOPEN_TYPES.put("blob", new Integer(Types.BLOB));
		XOPEN_TYPES.put("boolean", new Integer(Types.BOOLEAN));
		XOPEN_TYPES.put("date", new Integer(Types.DATE));
		XOPEN_TYPES.put("float", new Integer(Types.DOUBLE));
		XOPEN_TYPES.put("integer", new Integer(Types.INTEGER));
		XOPEN_TYPES.put("password", new Integer(Types.VARCHAR));
		XOPEN_TYPES.put("string", new Integer(Types.VARCHAR));
		XOPEN_TYPES.put("text", new Integer(Types.LONGVARCHAR));
		XOPEN_TYPES.put("time", new Integer(Types.TIME));
		XOPEN_TYPES.put("timestamp", new Integer(Types.TIMESTAMP));
		XOPEN_TYPES.put("url", new Integer(Types.VARCHAR));
	}
	
	static {
		JAVA_TYPES.put("decimal", java.math.BigDecimal.class);
		JAVA_TYPES.put("blob", String.class);
		JAVA_TYPES.put("boolean", boolean.class);
		JAVA_TYPES.put("date", java.sql.Date.class);
		JAVA_TYPES.put("float", float.class);
		JAVA_TYPES.put("integer", int.class);
		JAVA_TYPES.put("password", String.class);
		JAVA_TYPES.put("string", String.class);
		JAVA_TYPES.put("text", String.class);
		JAVA_TYPES.put("time", java.sql.Time.class);
		JAVA_TYPES.put("timestamp", java.sql.Timestamp.class);
		JAVA_TYPES.put("url", String.class);
	}

	static {
		// The empty-name entry is the fallback used when a type has no getter of its own, so an
		// unknown type is read as a string.
		registerGetterMethods("", "getString");
		registerGetterMethods("decimal", "getBigDecimal");
		registerGetterMethods("blob", "getBlob");
		registerGetterMethods("boolean", "getBoolean");
		registerGetterMethods("date", "getDate");
		// Floats are read back with getDouble, while the setter block binds them with setFloat.
		registerGetterMethods("float", "getDouble");
		registerGetterMethods("integer", "getInt");
		registerGetterMethods("password", "getString");
		registerGetterMethods("string", "getString");
		registerGetterMethods("text", "getString");
		registerGetterMethods("time", "getTime");
		registerGetterMethods("timestamp", "getTimestamp");
		registerGetterMethods("url", "getString");
	}
	
	static {
		// Runs after the JAVA_TYPES block because static initializers run in source order, and
		// registerSetterMethods needs those classes to find overloads such as setInt(int, int).
		registerSetterMethods("", "setString");
		registerSetterMethods("decimal", "setBigDecimal");
		registerSetterMethods("boolean", "setBoolean");
		registerSetterMethods("date", "setDate");
		registerSetterMethods("float", "setFloat");
		registerSetterMethods("integer", "setInt");
		registerSetterMethods("password", "setString");
		registerSetterMethods("string", "setString");
		registerSetterMethods("text", "setString");
		registerSetterMethods("time", "setTime");
		registerSetterMethods("timestamp", "setTimestamp");
		registerSetterMethods("url", "setString");
	}

	/**
	 * Looks up a one-int-argument method of the given name on both CallableStatement and ResultSet
	 * and stores each under the type name. A missing method only prints a stack trace and leaves
	 * that key unmapped, so later lookups fall back to the empty-name entry.
	 */
	private static void registerGetterMethods(String webmlType, String methodName) {
		Class intCl = int.class;
		Class stmtCl = CallableStatement.class;
		try {
			Method method = stmtCl.getMethod(methodName, intCl);
			STATEMENT_GETTER_METHODS.put(webmlType, method);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		Class rsCl = ResultSet.class;
		try {
			Method method = rsCl.getMethod(methodName, intCl);
			RESULT_SET_GETTER_METHODS.put(webmlType, method);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves a two-argument setter taking the index and the type's Java class; for example
	 * "integer" finds setInt(int, int) and "date" finds setDate(int, java.sql.Date). Types without
	 * a JAVA_TYPES entry are looked up with String.
	 */
	private static void registerSetterMethods(String webmlType, String methodName) {
		Class intCl = int.class;
		Class stmtCl = PreparedStatement.class;
		try {
			Class javaType = JAVA_TYPES.get(webmlType);
			if(javaType == null) {
				javaType = String.class;
			}			
			Method method = stmtCl.getMethod(methodName, intCl, javaType);
			STATEMENT_SETTER_METHODS.put(webmlType, method);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True when ResultType is "plain": values come from OUT parameters as a single bean row
	 * instead of from rows of a returned result set.
	 */
	protected boolean plainResult;

	/**
	 * Each row is {name, type}, addressed with NAME and TYPE; the JDBC position for row i is
	 * inputIndices[i].
	 */
	protected String[][] inputParamList;
	
	/**
	 * Plain output parameters come first, then one row per OutputResultSet whose type is
	 * "resultSet"; outputIndices follows the same row order.
	 */
	protected String[][] outputParamList;
	
	/**
	 * Bound as inputs, and in plain modes also registered and read back as outputs at the same
	 * positions.
	 */
	protected String[][] inOutputParamList;
	
	/**
	 * Column definitions of one cursor output: name/type rows plus the column index read from each
	 * fetched row.
	 */
	class ResultSetParameter {
		protected String[][] outputParamList;
		protected int[] outputIndices;
	}
	
	/**
	 * Keyed by each result set's position attribute, the same number stored in outputIndices, so
	 * execute finds entries with outputIndices[i]; a later result set with the same position
	 * replaces an earlier one.
	 */
	protected Map<Integer, ResultSetParameter> resultSetMap;
	
	protected int[] inputIndices;
	
	protected int[] outputIndices;
	
	protected int[] inOutputIndices;
	
	/**
	 * Selects temporary driver-blob binding for blob inputs and enables freeing of Blob entries in
	 * close(List).
	 */
	protected boolean oracle;
	
	/**
	 * When set, the call gets a leading "? =" and the result rows are read from the cursor
	 * registered at OUT position 1.
	 */
	protected boolean oracleResultSet;

	/**
	 * When false, BOOLEAN outputs are registered as BIT.
	 */
	protected boolean supportsBooleanOutput;

	/**
	 * When false, NUMERIC outputs are registered as VARCHAR.
	 */
	protected boolean supportsNumericOutput;

	/**
	 * Adds the leading "? =" and reads outputs as in plain mode, but plainResult stays false, so
	 * output parameters get no placeholders in the argument list.
	 */
	protected boolean plainMySQLFuncion;

    /**
     * When set, prepareCall runs with auto-commit switched on for that step only.
     */
    protected final boolean forceAutoCommit;

	/** Indices for the output parameters' arrays. */
	protected static final int NAME = 0;
	protected static final int TYPE = 1;
	
	/**
	 * Placed verbatim after "call " in the escape string built by execute.
	 */
	protected String statement;
	
	/**
	 * Reads the whole descriptor up front; a non-integer position attribute is logged and rethrown
	 * as RTXException, so a bad descriptor fails construction instead of a later call.
	 */
	@SuppressWarnings("unchecked")
	public StoredProcedureService(String id, RTXManager manager,
			Element descriptor) throws RTXException {
		super(id, manager, descriptor);
		
		DatabaseDataSourceModel dbDataSource = getDataSource().getDataSourceModel();
		// Flags come from prefixes of the data source type: the first prefix disables both boolean
		// and numeric outputs, the "Oracle" prefix sets oracle and disables only boolean output,
		// and any other type enables both.
		String dbType = dbDataSource.getType();
		if(dbType.startsWith("Microsoft SQL Server")) {
			oracle = false;
			supportsBooleanOutput = false;
			supportsNumericOutput = false;
		} else if(dbType.startsWith("Oracle")) {
			oracle =true;
			supportsBooleanOutput = false;
			supportsNumericOutput = true;
		} else {
			oracle = false;
			supportsBooleanOutput = true;
			supportsNumericOutput = true;
		}
		
		statement = DescriptorHelper.getChildValue(descriptor, "Statement", true, this);
		
		plainResult = "plain".equals(DescriptorHelper.getChildValue(descriptor, "ResultType", true, this));
		// This containment test ignores case, unlike the prefix test above, so a type containing
		// "oracle" somewhere else sets oracleResultSet while leaving oracle false.
		oracleResultSet = !plainResult && dbType.toLowerCase().indexOf("oracle") != -1;
		// ResultType is read a second time; since it cannot equal both strings, at most one of
		// plainResult and plainMySQLFuncion is true.
		plainMySQLFuncion = "plainMySQLFunction".equals(DescriptorHelper.getChildValue(descriptor, "ResultType", true, this));
		
		List<Element> inputParams = DescriptorHelper.getChildren(descriptor, "InputParameter", false, this);
		// Arrays are sized to the element count, so a descriptor with no inputs gives zero-length
		// arrays and no input placeholders.
		inputParamList = new String[inputParams.size()][2];
		inputIndices = new int[inputParams.size()];
		for (int inputIdx = 0; inputIdx < inputParams.size(); inputIdx++ ) {
			Element elem = inputParams.get(inputIdx);
			inputParamList[inputIdx][NAME] = elem.valueOf("@id");
			inputParamList[inputIdx][TYPE] = elem.valueOf("@type");
			try {
				inputIndices[inputIdx] = Integer.parseInt(elem.valueOf("@position"));
			} catch (NumberFormatException nfe) {
                RTXException e = new RTXException(nfe);
                logError("Error reading the 'position' descriptor attribute for an input parameter", nfe);
                throw e;
			}
		}

		List<Element> outputParams = DescriptorHelper.getChildren(descriptor, "OutputParameter", false, this);
		List<Element> resultSets = DescriptorHelper.getChildren(descriptor, "OutputResultSet", false, this);
		// Sized for both kinds so result sets fill the tail rows; with two output parameters and
		// one result set there are three rows and the result set sits at row 2.
		outputParamList = new String[outputParams.size() + resultSets.size()][2];
		outputIndices = new int[outputParams.size() + resultSets.size()];
		for (int outputIdx = 0; outputIdx < outputParams.size(); outputIdx++ ) {
			Element elem = outputParams.get(outputIdx);
			outputParamList[outputIdx][NAME] = elem.valueOf("@id");
			outputParamList[outputIdx][TYPE] = elem.valueOf("@type");
			try {
				outputIndices[outputIdx] = Integer.parseInt(elem.valueOf("@position"));
			} catch(NumberFormatException nfe) {
                RTXException e = new RTXException(nfe);
                logError("Error reading the 'position' descriptor attribute for an output parameter", nfe);
                throw e;
			}
		}
		
		resultSetMap = new HashMap<Integer, ResultSetParameter>();
		for (int resultSetIdx = 0; resultSetIdx < resultSets.size(); resultSetIdx++ ) {
			Element elem = resultSets.get(resultSetIdx);
			outputParamList[resultSetIdx + outputParams.size()][NAME] = elem.valueOf("@id");
			outputParamList[resultSetIdx + outputParams.size()][TYPE] = "resultSet";
			
			ResultSetParameter resultSet = new ResultSetParameter();
			List<Element> resultSetParams = DescriptorHelper.getChildren(elem, "OutputParameter", false, this);
			String[][] resultSetOutputParamList = new String[resultSetParams.size()][2];
			int[] resultSetOutputIndices = new int[resultSetParams.size()];
			for (int i = 0; i < resultSetParams.size(); i++) {
				Element resultSetElem = resultSetParams.get(i);
				resultSetOutputParamList[i][NAME] = resultSetElem.valueOf("@id");
				resultSetOutputParamList[i][TYPE] = resultSetElem.valueOf("@type");
				try {
					resultSetOutputIndices[i] = Integer.parseInt(resultSetElem.valueOf("@position"));
				} catch(NumberFormatException nfe) {
	                RTXException e = new RTXException(nfe);
	                logError("Error reading the 'position' descriptor attribute for an output parameter", nfe);
	                throw e;
				}				
			}
			resultSet.outputParamList = resultSetOutputParamList;
			resultSet.outputIndices = resultSetOutputIndices;
			resultSetMap.put(new Integer(Integer.parseInt(elem.valueOf("@position"))), resultSet);
			try {
				outputIndices[resultSetIdx + outputParams.size()] = Integer.parseInt(elem.valueOf("@position"));
			} catch(NumberFormatException nfe) {
                RTXException e = new RTXException(nfe);
                logError("Error reading the 'position' descriptor attribute for an output parameter", nfe);
                throw e;
			}
		}
		
		List<Element> inOutputParams = DescriptorHelper.getChildren(descriptor, "InputOutputParameter", false, this);
		inOutputParamList = new String[inOutputParams.size()][2];
		inOutputIndices = new int[inOutputParams.size()];
		for (int inOutputIdx = 0; inOutputIdx < inOutputParams.size(); inOutputIdx++ ) {
			Element elem = inOutputParams.get(inOutputIdx);
			inOutputParamList[inOutputIdx][NAME] = elem.valueOf("@id");
			inOutputParamList[inOutputIdx][TYPE] = elem.valueOf("@type");
			try {
				inOutputIndices[inOutputIdx] = Integer.parseInt(elem.valueOf("@position"));
			} catch (NumberFormatException nfe) {
                RTXException e = new RTXException(nfe);
                logError("Error reading the 'position' descriptor attribute for an input/output parameter", nfe);
                throw e;
			}
		}

        // The element is optional; when it is absent or not exactly "true" the flag is false.
        forceAutoCommit = "true".equals(DescriptorHelper.getChildValue(descriptor, "ForceAutoCommit", false, this));
	}

	
	/**
	 * Opens a session with the context's transaction handler and commits on success; any Throwable
	 * is caught, the session rolled back, and a failed bean carrying the message and exception is
	 * returned instead of thrown. The finally block closes the result set and statement, then
	 * bound streams, then the session.
	 */
	@SuppressWarnings("unchecked")
	public Object execute(final NavigationContext context) throws RTXException {
		DataSourceSession dataSourceSession = null;
        // One-element array so the anonymous Work can hand the prepared statement back, since
        // locals captured by an inner class must be final.
        final CallableStatement[] stmt = new CallableStatement[1];
        ResultSet resultSet = null;
        List<Closeable> closeables = new ArrayList<Closeable>();
		try {
			dataSourceSession = getDataSource().openSession(getTransactionHandler(context));
			
			// Example: two inputs, one input/output and, in plain mode, one output give
			// paramsCount 2 + 1 + 1 = 4 and "{call NAME(?, ?, ?, ?)}"; oracleResultSet or
			// plainMySQLFuncion adds the "? = " prefix.
			final StringBuffer buf = new StringBuffer();
			buf.append('{');
			if(oracleResultSet || plainMySQLFuncion) {
				buf.append("? = ");
			}
			buf.append("call ");
			buf.append(statement);
			buf.append('(');
			// Outputs get placeholders only in plain mode, counting result-set rows too; with the
			// "? =" prefix that leading marker is position 1, so declared positions must count it.
			int paramsCount = inputParamList.length + inOutputParamList.length
				+ (plainResult? outputParamList.length : 0);
			for(int i=0; i<paramsCount; i++) {
				if(i > 0) {
					buf.append(", ");
				}
				buf.append('?');
			}
			buf.append(")}");

            logDebug("Executing procedure: " + buf.toString());

            // prepare the call directly on the JDBC connection of the Hibernate session
            try {
                ((HibernateSession) dataSourceSession).getWrappedSession().doWork(new Work() {

                    @Override
                    public void execute(Connection conn) throws SQLException {
                        // The earlier auto-commit value is restored in finally even when
                        // prepareCall fails; only preparation runs with auto-commit on, while
                        // execution later uses the restored setting.
                        if(forceAutoCommit) {
                            boolean autoCommit = conn.getAutoCommit();
                            try {
                                conn.setAutoCommit(true);
                                stmt[0] = conn.prepareCall(
                                    buf.toString());
                            } finally {
                                conn.setAutoCommit(autoCommit);
                            }                                    
                        } else {
                            stmt[0] = conn.prepareCall(
                                buf.toString());
                        }                        
                    }
                });
            } catch(Exception e) {
                throw new RTXException(e);
            }

			for(int i=0; i< inputParamList.length; i++) {				
				setParameterValue(stmt[0], inputParamList[i], inputIndices[i], context, closeables);
			}
			
			for(int i=0; i<inOutputParamList.length; i++) {
				setParameterValue(stmt[0], inOutputParamList[i], inOutputIndices[i], context, closeables);
			}
			
			// Registration must precede execute(); result-set rows are registered as cursors and
			// the rest by their declared type.
			if(plainResult || plainMySQLFuncion) {
				for(int i=0; i<outputParamList.length; i++) {
					if("resultSet".equals(outputParamList[i][TYPE])) {
						// -10 is the Oracle cursor type
						stmt[0].registerOutParameter(outputIndices[i], -10);
					} else {
						registerOutputParameter(stmt[0], outputParamList[i], outputIndices[i]);
					}
				}
				for(int i=0; i<inOutputParamList.length; i++) {
					registerOutputParameter(stmt[0], inOutputParamList[i], inOutputIndices[i]);
				}
			} else if(oracleResultSet) {
				// The cursor is the leading "? =" marker, so it is always registered at position
				// 1.
				stmt[0].registerOutParameter(1, -10);
			}
			
			stmt[0].execute();

            List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
			if(plainResult || plainMySQLFuncion) {
				// Plain modes build exactly one row map.
				Map<String, Object> data = new HashMap<String, Object>();
				for(int i=0; i< outputParamList.length; i++) {					
					if("resultSet".equals(outputParamList[i][TYPE])) {
						// A cursor output is read with getObject; its columns are collected across
						// all rows into one list per column and stored as Object[] under each
						// column name. A null cursor stores nothing, so later lookups of those
						// names yield null.
						ResultSet rs = (ResultSet)stmt[0].getObject(outputIndices[i]);
						List[] outputLists;
						ResultSetParameter resultSetParam = resultSetMap.get(new Integer(outputIndices[i]));
						outputLists = new List[resultSetParam.outputParamList.length];
					
						for (int j = 0; j < outputLists.length; j++) {
							outputLists[j] = new ArrayList();				
						}					
						
						if (rs != null) {					
							while (rs.next()) {
								for (int j = 0; j < resultSetParam.outputParamList.length; j++) {
									Object value = invokeResultSetGetter(resultSetParam.outputParamList[j][TYPE], rs, resultSetParam.outputIndices[j], context);
									// Blob values are copied into temporary files so they stay
									// readable after the statement and connection are closed.
									if (value instanceof java.sql.Blob) {
										value = toBlob(context, (Blob) value);
									}
									outputLists[j].add(value);								   
								}						
							}
							rs.close();
							Object[][] outputArrays = new Object[outputLists.length][];
							for (int j = 0; j < outputLists.length; j++) {
								outputArrays[j] = new Object[outputLists[j].size()];
								for (int k = 0; k < outputLists[j].size(); k++) {
									outputArrays[j][k] = outputLists[j].get(k);
								}
								data.put(resultSetParam.outputParamList[j][NAME], outputArrays[j]);							
							}			
						}
					} else {
						Object value = invokeStatementGetter(outputParamList[i][TYPE], stmt[0], outputIndices[i]);
						if(value instanceof java.sql.Blob) {
							value = toBlob(context, (Blob) value);
						}
						data.put(outputParamList[i][NAME], value);
						logOutput(outputParamList[i], outputIndices[i], value);
					}
				}
				for(int i=0; i< inOutputParamList.length; i++) {					
					Object value = invokeStatementGetter(inOutputParamList[i][TYPE], stmt[0], inOutputIndices[i]);
					if(value instanceof java.sql.Blob) {
						value = toBlob(context, (Blob) value);
					}
					data.put(inOutputParamList[i][NAME], value);
					logOutput(inOutputParamList[i], inOutputIndices[i], value);
				}
				dataList.add(data);
			} else {
				// One map per returned row; when the call returns no result set, dataList stays
				// empty and every name ends up with a zero-length array.
				if(oracleResultSet) {
					resultSet = (ResultSet)stmt[0].getObject(1);
				} else {
					resultSet = stmt[0].getResultSet();
				}			
				if(resultSet != null) {
					while(resultSet.next()) {
						Map<String, Object> data = new HashMap<String, Object>();
						for(int i=0; i<outputParamList.length; i++) {
							Object value = invokeResultSetGetter(outputParamList[i][TYPE], resultSet, outputIndices[i], context);
							if(value instanceof Blob) {
								value = toBlob(context, (Blob) value);
							}							
							data.put(outputParamList[i][NAME], value);
							logOutput(outputParamList[i], outputIndices[i], value);
						}
						for(int i=0; i<inOutputParamList.length; i++) {
							Object value = invokeResultSetGetter(inOutputParamList[i][TYPE], resultSet, inOutputIndices[i], context);
							if(value instanceof Blob) {
								value = toBlob(context, (Blob) value);
							}							
							data.put(inOutputParamList[i][NAME], value);
							logOutput(inOutputParamList[i], inOutputIndices[i], value);
						}
						dataList.add(data);
					}
				}
			}

			// Turns row maps into one array per name, values[t] being that name's value in row t.
			// In plain mode there is one row, so each array has length 1, and a cursor column
			// becomes a one-element array wrapping its column array.
			DefaultOperationBean bean = new DefaultOperationBean();
			for (int i = 0; i < outputParamList.length; i++) {				
				if ("resultSet".equals(outputParamList[i][TYPE])) {
					ResultSetParameter resultSetParam = resultSetMap.get(new Integer(outputIndices[i]));
					for (int k = 0; k < resultSetParam.outputParamList.length; k++) {
						String name = resultSetParam.outputParamList[k][NAME];
						Object[] values = new Object[dataList.size()];
						for (int t = 0; t < dataList.size(); t++) {
							Map<String, Object> map = dataList.get(t);
							values[t] = map.get(name);
						}
						bean.put(name, values);
					}								
				} else {
					String name = outputParamList[i][NAME];
					Object[] values = new Object[dataList.size()];
					for (int j = 0; j < dataList.size(); j++) {
						Map<String, Object> map = dataList.get(j);
						values[j] = map.get(name);
					}
					bean.put(name, values);
				}
			}

			for (int i = 0; i < inOutputParamList.length; i++) {
				String name = inOutputParamList[i][NAME];
				Object[] values = new Object[dataList.size()];
				for (int j = 0; j < dataList.size(); j++) {
					Map<String, Object> map = dataList.get(j);
					values[j] = map.get(name);
				}
				bean.put(name, values);
			}
	
			// Set only on the success path; failures return a bean constructed with false instead.
			bean.put("resultCode", "success");
			
			// Commit runs before returning, and the finally block still releases resources
			// afterwards.
			commitSession(dataSourceSession);
			return bean;
		} catch (Throwable e) {
			rollbackSession(dataSourceSession);
			logError("Unable to execute the stored procedure component service", e);
			DefaultOperationBean bean = new DefaultOperationBean(false);
			bean.setErrorMessage(e.getLocalizedMessage());
			bean.setException(e);
			return bean;
		} finally {        
			// Bound input streams are closed only after the statement, as setBinaryStream reads
			// them during execution.
			close(resultSet, stmt[0]);
            close(closeables);
			closeSession(dataSourceSession);
		}
	}
    
    


	/**
	 * Copies the JDBC blob's content into a temporary file, so the returned blob no longer depends
	 * on the connection.
	 */
	protected com.cyderex.data.blob.Blob toBlob(NavigationContext context, Blob blob)
            throws SQLException, IOException, FileNotFoundException, RTXException {
        return toBlob(context, blob.getBinaryStream());        
    }
    
    /**
     * Returns null for a null stream. The temp file is registered with VolatileResources for the
     * context, and both streams are closed quietly whether or not the copy succeeds.
     */
    protected com.cyderex.data.blob.Blob toBlob(NavigationContext context, InputStream inStream)
            throws SQLException, IOException, FileNotFoundException, RTXException {
		FileBlob blob = null;
        OutputStream outStream = null;
		try {
			if(inStream != null) {
				File tempFile = File.createTempFile("wr-blob", "blob");
	            VolatileResources.register(context, tempFile);
	            outStream= new FileOutputStream(tempFile);
	            IOUtils.copy(inStream, outStream);      
	            blob = new FileBlob(tempFile);
			}
        } finally {
			IOUtils.closeQuietly(inStream);
            IOUtils.closeQuietly(outStream);
        }
		return blob;
    }
	
    /**
     * Input and output streams are closed quietly; Blob entries are freed only when the oracle
     * flag is set, through the driver's static freeTemporary found by reflection. A failure is
     * logged and the loop goes on to the remaining entries.
     */
    protected void close(List<Closeable> closeables) {
        for(Iterator<Closeable> i = closeables.iterator(); i.hasNext();) {
        	Object closeable = i.next();
        	if(closeable instanceof InputStream) {
        		IOUtils.closeQuietly((InputStream)closeable);
        	} else if(closeable instanceof OutputStream) {
        		IOUtils.closeQuietly((OutputStream)closeable);
        	} else if(closeable instanceof Blob && oracle) {  
                try {
					Class blobClass = Class.forName("oracle.sql.BLOB");
					Method freeTemporaryMethod = blobClass.getMethod("freeTemporary", new Class[] { blobClass });
					freeTemporaryMethod.invoke(null, new Object[] { closeable });
				} catch (Throwable e) {
					logError("Unable to free temporary BLOB", e);
				}                
        	}
        }
    }
    
	/**
	 * The result set, then the statement, is closed; either may be null.
	 */
	protected void close(ResultSet resultSet, PreparedStatement stmt) {
		try {
			if(resultSet != null) {
				resultSet.close();
			}
			if(stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			logError("Unable to close the statement", e);
		}
	}

	/**
	 * Builds the message only when trace logging is on, so no strings are formatted otherwise.
	 */
	protected void logOutput(String[] param, int index, Object value) {
		if (this.getLog().isTraceEnabled()) {
			logTrace("Output value: " + ArrayUtils.toString(param) + "[index:" + index
					+ "]=" + ArrayUtils.toString(value));
		}
	}
	
	/**
	 * Same type mapping as the String[] overload, but reads the "type" attribute from a descriptor
	 * element.
	 */
	protected void registerOutputParameter(CallableStatement stmt, Element outputParam, 
			int outputIndex) throws SQLException {
		Integer intObj = XOPEN_TYPES.get(outputParam.attributeValue("type"));
		int type = intObj != null? intObj.intValue() : Types.VARCHAR;
		if(!supportsBooleanOutput && type == Types.BOOLEAN) {
			type = Types.BIT;
		} else if(!supportsNumericOutput && type == Types.NUMERIC) {
			type = Types.VARCHAR;
		}
		stmt.registerOutParameter(outputIndex, type);
	}

	/**
	 * Blob inputs: an empty blob binds SQL NULL of type BLOB; with the oracle flag a temporary
	 * driver blob is bound; otherwise the stream is bound with its length and added to streams so
	 * execute closes it after the call. Any failure in the blob branch is wrapped in RTXException.
	 * Other types are bound from their string form.
	 */
	protected void setParameterValue(PreparedStatement stmt, String[] inputParam, int inputIndex, NavigationContext context, List<Closeable> streams) 
			throws RTXException, SQLException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, SecurityException, ClassNotFoundException, NoSuchMethodException, IOException {		
		
		Object valueObj = context.get(this.getId() + "." + inputParam[NAME], Scope.REQUEST);
		if ("blob".equals(inputParam[TYPE])) {
			com.cyderex.data.blob.Blob blob = Blobs.of(valueObj, getManager());
			try {
				if (Blobs.isEmpty(blob)) {
					stmt.setNull(inputIndex, java.sql.Types.BLOB);
				} else {
					if (oracle) {						
						stmt.setBlob(inputIndex, prepareTemporaryOracleBlob(stmt, blob, streams));
					} else {
						InputStream inStream = blob.getInputStream();
		                streams.add(inStream);
		                stmt.setBinaryStream(inputIndex, inStream, (int)blob.getLength());
					}
				}
			} catch (Throwable t) {
				throw new RTXException("Unable to set stement BLOB", t);
			}
		} else {
			String value = BeanHelper.asString(valueObj);
			if (getLog().isTraceEnabled()) {
				logTrace("Setting parameter " + ArrayUtils.toString(inputParam) + "[index:" + inputIndex + "]="
						+ ArrayUtils.toString(value));
			}
			// Null and empty strings are both bound as SQL NULL, using the declared type's
			// java.sql.Types code (VARCHAR for a missing or unknown type, as for outputs).
			if (StringUtils.isEmpty(value)) {							
				Integer nullType = XOPEN_TYPES.get(inputParam[TYPE]);
				stmt.setNull(inputIndex, nullType != null ? nullType.intValue() : Types.VARCHAR);
			} else {		
				invokeStatementSetter(value, inputParam[TYPE], stmt, inputIndex);
			}
		}
	}

	/**
	 * Creates a temporary blob through the driver's BLOB class by reflection, which needs the
	 * driver's own connection. The pooled connection is unwrapped with unwrap, then through the
	 * pool's innermost delegate, or else through reflective getInnermostDelegate and
	 * getUnderlyingConnection calls. Content is copied through the blob's "binaryOutputStream"
	 * bean property, and both streams are closed in finally.
	 */
	private Blob prepareTemporaryOracleBlob(PreparedStatement stmt, com.cyderex.data.blob.Blob blob, List streams) throws Throwable {
		Class blobClass = Class.forName("oracle.sql.BLOB");
		java.lang.reflect.Method createTemporaryMethod = blobClass.getMethod(
				"createTemporary", new Class[] { java.sql.Connection.class, boolean.class, int.class });
		Connection conn = stmt.getConnection();
        conn = conn.unwrap(Connection.class);
        if(conn instanceof DelegatingConnection) {
			conn = ((DelegatingConnection)conn).getInnermostDelegate();
        } else {
        	conn = getDelegateThroughReflection("getInnermostDelegate", conn);
        	conn = getDelegateThroughReflection("getUnderlyingConnection", conn);
        }
		Blob oracleBlob = (Blob) createTemporaryMethod.invoke(null,
		  	new Object[] { conn, Boolean.FALSE, new Integer(10) } );
		OutputStream outStream = null;
		InputStream inStream = null;
		try {
			inStream = blob.getInputStream();
		    outStream = (OutputStream)BeanHelper.getBeanProperty(oracleBlob, "binaryOutputStream", this);			
		    IOUtils.copy(inStream, outStream);			
		} finally {
			IOUtils.closeQuietly(inStream);
			IOUtils.closeQuietly(outStream);
		}
		return oracleBlob;
	}

	/**
	 * Calls a public no-argument method by name and returns the original connection when the
	 * method is missing, inaccessible, throws, or returns a non-Connection such as null, so
	 * chaining two calls is harmless when either does not apply.
	 */
	private Connection getDelegateThroughReflection(String methodName, Connection conn) {
		try {
			Method method = conn.getClass().getMethod(methodName);
			Object result = method.invoke(conn);
			if(!(result instanceof Connection)) {
				return conn;
			}
			return (Connection)result;
		} catch (SecurityException e) {
			return conn;
		} catch (NoSuchMethodException e) {
			return conn;
		} catch (IllegalAccessException e) {
			return conn;
		} catch (InvocationTargetException e) {
			return conn;
		}
	}
	
	/**
	 * Converts the string with ConvertUtils to the type's Java class and invokes the matching
	 * setter; "integer" with "42" becomes Integer 42 and is passed to setInt(index, 42), unboxed
	 * by reflection. An unknown type binds through setString with the raw string.
	 */
	private Object invokeStatementSetter(String value, String webmlType, PreparedStatement stmt, int inputIndex) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Method method = STATEMENT_SETTER_METHODS.get(webmlType);
		if(method == null) {
			method = STATEMENT_SETTER_METHODS.get("");
		}
		Integer indexObj = new Integer(inputIndex);
		Class javaType = JAVA_TYPES.get(webmlType);
		if(javaType == null) {
			javaType = String.class;
		}
		return method.invoke(stmt, new Object[] {indexObj, ConvertUtils.convert(value, javaType)});
	}
	
	/**
	 * The overload execute uses, keyed by the parameter's TYPE entry.
	 */
	protected void registerOutputParameter(CallableStatement stmt, String[] outputParam, 
			int outputIndex) throws SQLException {
		Integer intObj = XOPEN_TYPES.get(outputParam[TYPE]);
		int type = intObj != null? intObj.intValue() : Types.VARCHAR;
		if(!supportsBooleanOutput && type == Types.BOOLEAN) {
			type = Types.BIT;
		} else if(!supportsNumericOutput && type == Types.NUMERIC) {
			type = Types.VARCHAR;
		}
		stmt.registerOutParameter(outputIndex, type);
	}
		
	/**
	 * Unknown types are read with getString; primitive results come back boxed, so an SQL NULL
	 * read by getInt yields Integer 0.
	 */
	protected Object invokeStatementGetter(String webmlType, CallableStatement stmt, int index) throws IllegalAccessException, InvocationTargetException {
		Method method = STATEMENT_GETTER_METHODS.get(webmlType);
		if(method == null) {
			method = STATEMENT_GETTER_METHODS.get("");
		}
		Integer indexObj = new Integer(index);
		return method.invoke(stmt, new Object[] {indexObj});
	}
	
	/**
	 * Same lookup and fallback as invokeStatementGetter, but invoked on the current row of the
	 * given result set.
	 */
	protected Object invokeResultSetGetter(String webmlType, ResultSet resultSet, int index, NavigationContext context) throws IllegalAccessException, InvocationTargetException, RTXException, FileNotFoundException, SQLException, IOException {
		Method method = RESULT_SET_GETTER_METHODS.get(webmlType);
		if(method == null) {
			method = RESULT_SET_GETTER_METHODS.get("");
		}
		Integer indexObj = new Integer(index);
		return method.invoke(resultSet, new Object[] {indexObj});
	}
}
