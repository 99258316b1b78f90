/*
 * Runs a configured SQL or HQL query for a hybrid component and puts its rows, named output
 * columns and paging info into a result bean. The constructor reads the language, mode, result
 * limits, query text (from a resource file or inline) and the QueryInput/QueryOutput definitions
 * from the descriptor once. On each request, createResultBean opens a Hibernate session, passes it
 * to doQuery or doDynamicQuery, and then commits, or rolls back on any failure. Inputs are bound
 * from request values or their defaults, and each returned row is turned into a map keyed by
 * output name through resultRowToBean.
 */
package com.cyderex.components.web.utility.datasource;

import com.cyderex.data.hibernate.HibernateSession;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.Type;
import com.cyderex.data.query.ResultHeader;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.HybridComponentBean;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.datasource.HybridComponentDataSourceService;
import com.cyderex.rtx.datasource.ScrollerSupport;
import com.cyderex.rtx.localization.LocalizationHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.engine.jdbc.internal.BasicFormatterImpl;
import org.hibernate.type.TypeResolver;

public class QueryService extends HybridComponentDataSourceService {

	/**
	 * Separates several values in an input's default text; the separator is matched as a whole
	 * string, so the default "a|b" yields two values.
	 */
	private static final String VALUES_SEPARATOR_STRING = "|";

	// Enums
	private enum Language {
		SQL, HQL
	};

	/**
	 * SELECT and DYNAMIC return rows; UPDATE runs executeUpdate and reports only the affected row
	 * count; DYNAMIC ignores the configured query text and language and always builds HQL through
	 * the composer.
	 */
	private enum Mode {
		SELECT, UPDATE, DYNAMIC
	}

	// Attributes
	private final Language language;
	private final Mode mode;
	private final List<Input> inputs;
	private final List<Output> outputs;
	private final List<String> outputNames;
	private final String queryText;
	/**
	 * Read from the Results element, with -1 when the attribute is missing or not numeric;
	 * maxResults is only a fallback for the per-request value, and a limit is applied only when it
	 * is positive.
	 */
	protected final int maxResults;
	protected final int blockFactor;
	protected final int blockWindow;

	public QueryService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);
		// Language and Mode are required; valueOf after upper-casing accepts any letter case, but
		// an unknown name throws IllegalArgumentException.
		language = Language.valueOf(DescriptorHelper.getChildValue(descr,
				"Language", true, this).toUpperCase());
		mode = Mode.valueOf(DescriptorHelper.getChildValue(descr, "Mode", true,
				this).toUpperCase());
		Element results = DescriptorHelper.getChild(descr, "Results", true,
				this);
		maxResults = NumberUtils.toInt(results.attributeValue("maxResults"), -1);
		blockFactor = NumberUtils.toInt(results.attributeValue("blockFactor"),
				-1);
		blockWindow = NumberUtils
				.toInt(results.attributeValue("blockWindow"), -1);
		String tempQueryText = null;
		// A non-blank QueryFile takes precedence over inline QueryText; a resource that cannot be
		// found fails construction with an RTXException.
		String queryFile = DescriptorHelper.getChildValue(descr, "QueryFile",
				false, this);
		if (!StringUtils.isBlank(queryFile)) {
			InputStream inStream = null;
			try {
				inStream = rtx.getResourceStream(queryFile);
				if (inStream == null) {
					throw new RTXException("Could not find file: " + queryFile);
				}
				tempQueryText = IOUtils.toString(inStream);
			} catch (IOException e) {
				logError("Unable to read script file", e);
				throw new RTXException(e);
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		} else {
			tempQueryText = DescriptorHelper.getChildValue(descr, "QueryText",
					false, this);
		}
		// Trims the text and drops one trailing semicolon, so "select x from T;" becomes "select x
		// from T"; queryText stays null when neither source is given.
		queryText = tempQueryText != null ? StringUtils.removeEnd(
				tempQueryText.trim(), ";") : null;
		List<?> elements = DescriptorHelper.getChildren(descr, "QueryInput",
				false, this);
		List<Input> tempInputs = new ArrayList<Input>();
		for (Iterator<?> iterator = elements.iterator(); iterator.hasNext();) {
			tempInputs.add(new Input((Element) iterator.next()));
		}
		// The input and output lists are unmodifiable and fixed after construction.
		this.inputs = Collections.unmodifiableList(tempInputs);
		elements = DescriptorHelper.getChildren(descr, "QueryOutput", false,
				this);
		List<Output> tempOutputs = new ArrayList<Output>();
		// outputNames keeps the same order as outputs, so index i of the arrays from
		// BeanHelper.toArrays matches outputs.get(i) later.
		List<String> tempOutputNames = new ArrayList<String>();
		for (Iterator<?> iterator = elements.iterator(); iterator.hasNext();) {
			Output output = new Output((Element) iterator.next());
			tempOutputs.add(output);
			tempOutputNames.add(output.name);
		}
		this.outputs = Collections.unmodifiableList(tempOutputs);
		this.outputNames = Collections.unmodifiableList(tempOutputNames);
	}

	@Override
	public HybridComponentBean createResultBean(NavigationContext context)
			throws RTXException {
		HybridComponentBean bean = new HybridComponentBean();
		HibernateSession dataSourceSession = null;
		try {
			// The cast requires the configured data source to open HibernateSession instances,
			// because the wrapped Hibernate Session is needed to create queries.
			dataSourceSession = (HibernateSession) getDataSource().openSession(
					getTransactionHandler(context));
			if (Mode.DYNAMIC == mode)
				doDynamicQuery(bean, dataSourceSession, context);
			else
				doQuery(bean, dataSourceSession, context);
			dataSourceSession.commit();
		} catch (Throwable e) {
			rollbackSession(dataSourceSession);
			logError("Unable to execute the query hybrid component", e);
			if (context.getBoolean("com.cyderex.rtx.IN_OPERATION", Scope.REQUEST)) {
				bean = new HybridComponentBean();
				bean.setResultCode("error");
			} else {
				throw new RTXException(e);
			}
		} finally {
			// Runs on both paths, after the commit or after the rollback.
			closeSession(dataSourceSession);
		}
		return bean;
	}

	private void doQuery(HybridComponentBean bean,
			HibernateSession dataSourceSession, NavigationContext context)
			throws RTXException {
		Session hbSession = dataSourceSession.getWrappedSession();
		Query query = null;
		if (Language.HQL == language) {
			query = hbSession.createQuery(queryText);
		} else {
			query = hbSession.createSQLQuery(queryText);
		}
		// The formatter is used only for the debug log; if it throws, the raw text is logged
		// instead.
		if (getLog().isDebugEnabled()) {
			try {
				logDebug(language
						+ " Query:\n"
						+ new BasicFormatterImpl().format(queryText));
			} catch (Throwable e) {
				logDebug(language + " Query:\n" + queryText);
			}
		}
		// The row limit applies only to SELECT; UPDATE ignores maxResults.
		if (Mode.SELECT == mode) {
			int maxResultsValue = getMaxResults(context);
			if (maxResultsValue > 0) {
				query.setMaxResults(maxResultsValue);
			}
		}
		// Inputs are bound in declared order; a required input with no values, or with a single
		// blank value, ends the method with dataSize 0 and the query is never executed. A
		// non-required empty input is bound to null, using its Hibernate type when one was
		// resolved.
		for (Input input : inputs) {
			String[] values = getInputValues(input, context);
			if (getLog().isDebugEnabled()) {
				logDebug("Setting parameter "
						+ input.name
						+ "="
						+ ArrayUtils.toString(values));
			}
			if (ArrayUtils.isEmpty(values)) {
				if (input.required) {
					bean.put("dataSize", new Integer(0));
					return;
				} else if (input.hbType != null) {
					query.setParameter(input.name, null, input.hbType);
				} else {
					query.setParameter(input.name, null);
				}
			} else if (values.length == 1) {
				if (StringUtils.isBlank(values[0]) && input.required) {
					bean.put("dataSize", new Integer(0));
					return;
				}
				query.setParameter(input.name,
						convertValue(values[0], input.type));
			} else {
				// Several values, such as request values {"1","2"} for an integer input, are
				// converted as an array and bound as a list parameter.
				query.setParameterList(input.name,
						(Object[]) convertValue(values, input.type));
			}
		}
		if (Mode.UPDATE == mode) {
			int result = query.executeUpdate();
			logDebug("Affected rows updated: " + result);
			bean.put("updateResult", new Integer(result));
		} else {
			ScrollerSupport scrollerSupport = new ScrollerSupport(blockFactor,
					blockWindow, this) {
				@Override
				protected Object convertToBean(List<? extends ResultHeader> headers,
						Object item) throws RTXException {
					return resultRowToBean(headers, item);
				}
			};
			// HQL results are read through iterate(), while SQL results are fully loaded with
			// list() and then iterated.
			@SuppressWarnings("unchecked")
			Iterator<Object> resultIterator = (Language.HQL == language) ? query
					.iterate() : query.list().iterator();
			// computeBlockData returns the rows to deliver, each converted by convertToBean above
			// with the configured outputs as headers; updateContext then stores the scroller state
			// in the context.
			ScrollerSupport.ScrollerData scrollerData = scrollerSupport.computeBlockData(
					outputs, resultIterator, context);
			Object data[] = scrollerData.getData();
			scrollerSupport.updateContext(scrollerData, context);
			// Each configured output also gets an entry under its id: a single value when exactly
			// one row came back (null if that row has none), otherwise the whole array for that
			// column. For example, one row puts values[0] and three rows put the three-element
			// array.
			if (!outputNames.isEmpty()) {
				List<Object[]> arrays = BeanHelper.toArrays(outputNames, data,
						this);
				for (int i = 0; i < outputs.size(); i++) {
					Input output = outputs.get(i);
					Object[] values = arrays.get(i);
					if (data.length == 1) {
						bean.put(output.id,
								!ArrayUtils.isEmpty(values) ? values[0] : null);
					} else {
						bean.put(output.id, values);
					}
				}
			}
			if (getLog().isDebugEnabled()) {
				logDebug("RESULT_COUNT:" + data.length);
			}
			bean.put("scroller", scrollerData.getScrollerInfo());
			bean.put("data", data);
			bean.put("dataSize", new Integer(data.length));
			// The bean carries the formatted query text, or the raw text if the formatter throws.
			try {
				bean.put("query", new BasicFormatterImpl().format(queryText));
			} catch (Throwable e) {
				bean.put("query", queryText);
			}
		}
	}

	private void doDynamicQuery(HybridComponentBean bean,
			HibernateSession dataSourceSession, NavigationContext context)
			throws RTXException {
		// The composer builds the HQL text, output names, labels, attribute ids and sort criteria
		// from this service and the request; a blank query or any error key returns the errors
		// without running a query.
		final HQLQueryComposer composer = new HQLQueryComposer(this, context);
		String composedQuery = composer.getQueryText();
		List<String> errors = composer.getErrorKeys();
		if (StringUtils.isBlank(composedQuery) || !errors.isEmpty()) {//NOSONAR
			bean.put("dataSize", new Integer(0));
			bean.put("errors", errors.toArray());
			bean.put("query", composedQuery);
		} else {
			List<String> queryOutputs = composer.getQueryOutputs();
			List<ResultHeader> dynamicOutputs = new ArrayList<ResultHeader>();
			// Every composed column gets Type.STRING as its header type for conversion in
			// resultRowToBean.
			for (String queryOutput : queryOutputs) {
				dynamicOutputs
						.add(new DynamicOutput(queryOutput, Type.STRING));
			}
			Session hbSession = dataSourceSession.getWrappedSession();
			Query query = hbSession.createQuery(composedQuery);
			int maxResultsValue = getMaxResults(context);
			if (maxResultsValue > 0) {
				query.setMaxResults(maxResultsValue);
			}
			// The composer binds the parameters because it also produced the query text that names
			// them.
			composer.setParametersValues(query, context);

			ScrollerSupport scrollerSupport = new ScrollerSupport(blockFactor,
					blockWindow, this) {
				@Override
				protected Object convertToBean(List<? extends ResultHeader> headers,
						Object item) throws RTXException {
					// After conversion, each row map is passed to the composer so it can update
					// BLOB data.
					Object bean = resultRowToBean(headers, item);
					composer.updateBLOBData(bean);
					return bean;
				}
			};

			@SuppressWarnings("unchecked")
			Iterator<Object> resultIterator = (query != null) ? query.iterate()
					: null;

			ScrollerSupport.ScrollerData scrollerData = scrollerSupport.computeBlockData(
					dynamicOutputs, resultIterator, context);
			Object data[] = scrollerData.getData();
			scrollerSupport.updateContext(scrollerData, context);
			// Configured QueryOutput entries are filled by output name in the same way as in
			// doQuery.
			if (!outputNames.isEmpty()) {
				List<Object[]> arrays = BeanHelper.toArrays(outputNames, data,
						this);
				for (int i = 0; i < outputs.size(); i++) {
					Input output = outputs.get(i);
					Object[] values = arrays.get(i);
					if (data.length == 1) {
						bean.put(output.id,
								!ArrayUtils.isEmpty(values) ? values[0] : null);
					} else {
						bean.put(output.id, values);
					}
				}
			}
			bean.put("scroller", scrollerData.getScrollerInfo());
			bean.put("data", data);
			bean.put("dataSize", new Integer(data.length));
			bean.put("outputNames", queryOutputs.toArray());
			bean.put("outputLabels", composer.getOutputLabels().toArray());
			bean.put("query", composedQuery);
			List<String> sortCriteria = composer.getDisplaySortCriteria();
			// Builds display metadata for each column; the composer lists are read by the same
			// index i, so the output names, labels, attribute ids and sort criteria must have
			// equal length and order.
			List<Map<String, Object>> outputs = new ArrayList<Map<String, Object>>();
			DomainModel domainModel = getManager().getModelService()
					.getDomainModel();
			for (int i = 0; i < queryOutputs.size(); i++) {
				Map<String, Object> output = new HashMap<String, Object>();
				String attrId = composer.getOutputAttributeIds().get(i);
				String type = domainModel.getAttributeModel(attrId).getType().typeName;
				String typeId = StringUtils.defaultIfEmpty(domainModel
						.getAttributeModel(attrId).getSubType(), type);
				boolean localized = LocalizationHelper.isLocalizedType(type);
				output.put("id", attrId);
				output.put("name", queryOutputs.get(i));
				output.put("label", composer.getOutputLabels().get(i));
				output.put("type", type);
				output.put("typeId", typeId);
				output.put("contentType", domainModel.getAttributeModel(attrId)
						.getContentType());
				output.put("dateTime", LocalizationHelper.isDateTimeType(type));
				output.put("localized", localized);
				output.put("sortCriteria", sortCriteria.get(i));
				// Localized types also get a pattern key built from the type id; for example,
				// typeId "amount" gives "amountPattern".
				if (localized) {
					output.put("pattern", typeId + "Pattern");
				}
				outputs.add(output);
			}
			bean.put("outputs", outputs);
		}
	}

	/**
	 * Reads the input values from the request, falling back to the default
	 * value split on the separator
	 */
	private String[] getInputValues(Input input, NavigationContext context) {
		// The request value is looked up under "<service id>.<input id>"; the default text is
		// split only when the value is null, so a present but empty request value is not replaced
		// by the default.
		Object paramValue = context.get(getId() + "." + input.id,
				Scope.REQUEST);
		if (paramValue == null) {
			paramValue = StringUtils.splitByWholeSeparator(input.defaultValue,
					VALUES_SEPARATOR_STRING);
		}
		return BeanHelper.asStringArray(paramValue);
	}

	/**
	 * Converts value to a given type
	 * 
	 * @param value
	 * @param type
	 * @return
	 */
	private static Object convertValue(Object value, Type type) {
		// Arrays are converted element by element as strings to the target Java type; any other
		// value is converted from toString(), so Integer 5 with a Long target yields 5L.
		if (value == null)
			return null;
		return value.getClass().isArray() ? ConvertUtils.convert(BeanHelper
				.asStringArray(value), type.javaType) : ConvertUtils.convert(
				value.toString(), type.javaType);
	}

	/**
	 * Converts a result row, represented with an Object[], to a Map
	 * 
	 * @param headers
	 * @param row
	 * @return
	 */
	private static Object resultRowToBean(List<? extends ResultHeader> headers,
			Object row) {
		// With headers and an Object[] row, header i names column i, and the loop runs over the
		// headers, so the row needs at least that many columns. A single non-array value is stored
		// under the first header, and without headers the row is returned unchanged.
		if (row == null)
			return null;
		if ((headers != null) && !headers.isEmpty()) {
			Map<Object, Object> rowBean = new HashMap<Object, Object>();
			if (row instanceof Object[]) {
				Object[] objects = (Object[]) row;
				for (int i = 0; i < headers.size(); i++) {
					Object value = objects[i];
					ResultHeader header = headers.get(i);
					rowBean.put(header.getName(), convertValue(value, header
							.getType()));
				}
				return rowBean;
			} else {
				ResultHeader header = headers.get(0);
				rowBean.put(header.getName(),
						convertValue(row, header.getType()));
				return rowBean;
			}
		}
		return row;
	}

	/**
	 * Reads the maximum number of results from the request, falling back to
	 * the configured value
	 */
	private int getMaxResults(NavigationContext context) {
		// A request value under "<service id>.maxResults" overrides the configured limit;
		// non-numeric text such as "abc" falls back to maxResults.
		String requestMaxResults = BeanHelper.asString(context.get(
				getId() + ".maxResults", Scope.REQUEST));
		return NumberUtils.toInt(requestMaxResults, maxResults);
	}

	// Inner classes
	private class Input {
		/**
		 * id keys the request parameter and the bean entry; name is the query parameter name and,
		 * for outputs, the column name in the row map.
		 */
		public final String id;
		public final String name;
		public final Type type;
		public final boolean required;
		public final String defaultValue;
		public final org.hibernate.type.Type hbType;

		public Input(Element queryParameter) throws RTXException {
			super();
			this.id = queryParameter.valueOf("@id");
			this.name = queryParameter.valueOf("@name");
			this.type = Type.get(queryParameter.valueOf("@type"));
			this.defaultValue = queryParameter.getText();
			// Only the exact string "true" marks an input as required.
			this.required = "true".equals(queryParameter.valueOf("@required"));
			// Resolves the Hibernate basic type from the Java class name so that nulls can be
			// bound with an explicit type; the result is null when no basic type matches, and
			// doQuery checks for that.
			hbType = new TypeResolver().basic(type.javaType.getName());
		}
	}

	/**
	 * Reuses the Input parsing for QueryOutput elements and exposes their id, name and type as a
	 * ResultHeader.
	 */
	private class Output extends Input implements ResultHeader {

		public Output(Element queryParameter) throws RTXException {
			super(queryParameter);
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Type getType() {
			return type;
		}
	}

	/**
	 * Header for a column built by the composer; its name also serves as its id.
	 */
	private static class DynamicOutput implements ResultHeader {
		private final String name;
		private final Type type;

		DynamicOutput(String name, Type type) {
			this.name = name;
			this.type = type;
		}

		@Override
		public String getId() {
			return name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Type getType() {
			return type;
		}
	}
}
