/*
 * Groups the rows of the configured query into alphabet buckets by the first character of a search
 * attribute, and publishes one bean per bucket. createResultBean runs the query once and sorts
 * each row into a bucket: A–Z, '#', or, when number buckets are enabled, 0–9. It then transposes
 * each bucket's rows into column arrays. computeParameterValue reads that result bean through
 * getResultBean and exposes values from the first bucket that holds at least one row, also storing
 * them in request scope.
 */
package com.cyderex.components.web.content.datasource;

import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.query.Queries;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultAdapter;
import com.cyderex.data.query.ResultHeader;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.DefaultViewComponentBean;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.datasource.ViewComponentDataSourceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.dom4j.Element;

/**
 * 
 * <p>
 * An alphabet data source service.
 * </p>
 *
 */
public class AlphabetService extends ViewComponentDataSourceService {

	/**
	 * Attribute whose value's first character decides a row's bucket. It is resolved from the
	 * SearchAttribute descriptor element against the domain model.
	 */
	protected final AttributeModel searchAttribute;
	/**
	 * Adds the buckets '0' to '9'. Because it is read with BooleanUtils.toBoolean, "true", "yes"
	 * or "on" in any case enable it, and a missing element leaves it off.
	 */
	protected final boolean useNumbers;

	public AlphabetService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);

		String searchAttributeId = DescriptorHelper.getChildValue(descr,
				"SearchAttribute", true, this);
		this.searchAttribute = this.getManager().getModelService()
				.getDomainModel().getAttributeModel(searchAttributeId);

		this.useNumbers = BooleanUtils.toBoolean(DescriptorHelper
				.getChildValue(descr, "UseNumbers", false, this));
	}

	/**
	 * @see com.cyderex.rtx.core.Service#computeParameterValue(java.lang.String,
	 *      com.cyderex.rtx.context.NavigationContext)
	 */
	public Object computeParameterValue(String outputParamName,
			NavigationContext context) throws RTXException {

		Object componentBean = this.getResultBean(context);
		if (componentBean == null) {
			return null;
		}
		
		List<?> data = (List<?>) BeanHelper.getBeanProperty(componentBean,
					"data", this);
		
		if(data == null || data.isEmpty()) {
			return null;
		}
		
		for(int i = 0; i < data.size(); i++) {
			// dataSize is the per-bucket row count written by createResultBean, so empty buckets
			// are skipped and only the first non-empty bucket is used.
			int dataSize = ((Integer)BeanHelper.getBeanProperty(data.get(i), "dataSize", this)).intValue();
			if(dataSize > 0){
				// A name without '[' is read straight from the result bean itself rather than from
				// a bucket.
				int index = outputParamName.indexOf("[");
				if (index == -1) {
					return BeanHelper.getBeanProperty(componentBean,
							outputParamName, this);
				} 		
		   	
	        	// Skips the three characters "[]." after the bracket: for "letter[].title" the
	        	// index is 6 and attrId becomes "title".
	        	String attrId = outputParamName.substring(index + 3);
	        	Object[] values = BeanHelper.asObjectArray(BeanHelper.getBeanProperty(data.get(i), attrId, this));
	        	// Exposes the same array to later consumers of the request under the bare
	        	// attribute id.
	        	context.set(attrId, values, Scope.REQUEST);
	        	return values;
	        }
		}
		return null;
	}

	@Override
	public DefaultViewComponentBean createResultBean(NavigationContext context)
			throws RTXException {
		DefaultViewComponentBean bean = new DefaultViewComponentBean();
		DataSourceSession dataSourceSession = null;
		try {
			QueryContext queryContext = createQueryContext(context);
			if (Queries.isEmptyPolicyApplicable(query, queryContext,
					domainModel)) {
				bean.setDataSize(0);
				return bean;
			}

			Map<Character, TreeSet<String>> letterChars = new HashMap<>();
			// LinkedHashMap keeps insertion order, so the buckets, and therefore the published
			// data list, come out as A..Z, then '#', then 0..9.
			Map<Character, MutableInt> letters = new LinkedHashMap<>();
			Map<Character, List<Map<Object, Object>>> beans = new HashMap<>();
			for (char c = 'A'; c <= 'Z'; c++) {
				letters.put(c, new MutableInt());
				letterChars.put(c, new TreeSet<String>());
				beans.put(c, new ArrayList<Map<Object, Object>>());
			}
			// '#' collects every first character that has no bucket of its own, such as
			// punctuation, or digits when number buckets are off.
			letters.put('#', new MutableInt());
			letterChars.put('#', new TreeSet<String>());
			beans.put('#', new ArrayList<Map<Object, Object>>());

			if (this.useNumbers) {
				for (char c = '0'; c <= '9'; c++) {
					letters.put(c, new MutableInt());
					letterChars.put(c, new TreeSet<String>());
					beans.put(c, new ArrayList<Map<Object, Object>>());
				}
			}

			dataSourceSession = this.getDataSource().openSession();

			ResultIterator<Object> iterator = 
					dataSourceSession.iterate(query, queryContext);
			while (iterator.hasNext()) {
				Map<Object, Object> row = ResultAdapter.toMap(iterator.getHeaders(), iterator.next());
				// Upper-cased first character picks the bucket, so "apple" and "Avocado" both land
				// in 'A'. realFirstChar keeps the original case for the letter list.
				Character firstChar = this.getFirstChar(row);
				String realFirstChar = this.getRealFirstChar(row);
				// Rows whose search attribute is null or empty are dropped entirely: they are
				// counted nowhere and appear in no bucket.
				if (firstChar != null) {
					MutableInt letterCount = letters.get(firstChar);
					if (letterCount == null) {
						letterCount = letters.get(new Character('#'));
					}
					letterCount.increment();
					List<Map<Object, Object>> data = beans.get(firstChar);
					if (data == null) {
						data = beans.get('#');
					}
					data.add(row);

					// The sorted set per bucket records which original-case first characters
					// actually occurred.
					if (realFirstChar != null) {
						TreeSet<String> chars = letterChars.get(firstChar);
						if (chars == null) {
							chars = letterChars.get(new Character('#'));
						}
						chars.add(realFirstChar);
					}
				}
			}

			List<Map<String, Object>> data = new ArrayList<>();
			for (Map.Entry<Character, MutableInt> entry : letters.entrySet()) {
				Character letter = entry.getKey();
				Map<String, Object> letterBean = new HashMap<>();
				
				List<Map<Object, Object>> letterData = beans.get(letter);
				logKeys("LETTER=" + letter, letterData, classModel, context);
				// The headers are read from the iterator after iteration has ended. Each column
				// becomes an array with one entry per row of this bucket.
				Map<ResultHeader, Object[]> arrays = ResultAdapter.transpose(iterator.getHeaders(), letterData);
				for(ResultHeader header : iterator.getHeaders()) {
					letterBean.put(header.getId() + "Array", arrays.get(header));
					// Written once per header from the column length, so it equals the bucket's
					// row count. With no headers, dataSize is not set at all.
					letterBean.put("dataSize", new Integer(arrays.get(header).length));
				}
				letterBean.put("letterChar", letter);

				// TreeSet order is String natural order. Bucket 'A' holding "apple" and "Avocado"
				// yields ["A", "a"], because upper case sorts before lower case.
				String[] chars = new ArrayList<>(letterChars.get(letter))
						.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
				letterBean.put("letter", chars);
				data.add(letterBean);
			}

			bean.setData(data);
			// Counts buckets, not rows: 27 without number buckets and 37 with them, whatever the
			// query returned.
			bean.setDataSize(data.size());

		} catch (Throwable t) {
			this.logError(
					"Could not execute alphabet view component service", t);
			throw new RTXException(
					"Could not execute alphabet view component service", t);
		} finally {
			// Runs on every exit path, including the early empty-policy return, where the session
			// is still null.
			closeSession(dataSourceSession);
		}
		return bean;
	}

	/**
	 * Returns the first character in its original case, or null when the property is null or
	 * empty; defaultString turns null into "".
	 */
	private String getRealFirstChar(Object bean) throws RTXException {
		String name = StringUtils
				.defaultString(BeanHelper.asString(BeanHelper
						.getBeanProperty(bean,
								this.searchAttribute.getPropertyName(), this)));
		if (name.length() > 0) {
			return name.substring(0, 1);
		}
		return null;
	}

	/**
	 * Same lookup as getRealFirstChar, but upper-cased so that bucket keys match 'A'..'Z'.
	 */
	private Character getFirstChar(Object bean) throws RTXException {
		String name = StringUtils
				.defaultString(BeanHelper.asString(BeanHelper
						.getBeanProperty(bean,
								this.searchAttribute.getPropertyName(), this)))
				.toUpperCase();
		if (name.length() > 0) {
			return new Character(name.charAt(0));
		}
		return null;
	}

}
