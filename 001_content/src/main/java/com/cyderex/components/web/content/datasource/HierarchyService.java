/*
 * Builds a hierarchical list for a view component: a sorted, block-scrolled root query gives the
 * top rows, then each configured level runs its own query and attaches its rows to the matching
 * rows of its parent level. Root and level rows are held as maps keyed by their key-attribute
 * values, and levelBeansByKey stores these per level id so a child level can find its parent rows.
 * A level only finds parents that were processed before it, so levels must be declared after their
 * parent. After each level, the distinct key values are written into the query context under
 * "levelId.keyAttrId" for later queries run with that context. The built ListBean is cached in
 * request scope, so repeated lookups within one request reuse it.
 */
package com.cyderex.components.web.content.datasource;

import com.cyderex.components.web.content.beans.ListBean;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.CountQuery;
import com.cyderex.data.model.query.Order;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.Queries;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultAdapter;
import com.cyderex.data.query.ResultHeader;
import com.cyderex.data.query.ResultList;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.datasource.ScrollerSupport;
import com.cyderex.rtx.datasource.SortSupport;
import com.cyderex.rtx.datasource.ViewComponentDataSourceService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class HierarchyService extends ViewComponentDataSourceService {
	/**
	 * Kept in descriptor order and processed in that order.
	 */
	protected final List<Level> levels;
	protected final SortSupport sortSupport;
	protected final ScrollerSupport scrollerSupport;
	/**
	 * Both scroller settings are -1 when the attribute is missing or not a number.
	 */
	protected final int blockFactor;
	protected final int blockWindow;

	public HierarchyService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);
		List<Level> tempLevels = new ArrayList<Level>();
		final Iterator<?> iterator = DescriptorHelper.getChildren(descr,
				"Level", false, this).iterator();
		while (iterator.hasNext()) {
			Element levelDescr = (Element) iterator.next();
			try {
				tempLevels.add(new Level(levelDescr, this.domainModel));
			} catch (Throwable t) {
				throw new RTXException("Unable to initialize level "
						+ levelDescr.attributeValue("id"), t);
			}
		}
		this.levels = Collections.unmodifiableList(tempLevels);
		this.sortSupport = new SortSupport(this);
		// The sort history defaults to 1 when the attribute is absent or not numeric.
		this.sortSupport.setSortAttributesNumber(NumberUtils.toInt(descr
				.valueOf("SortSupport/@history"), 1));
		Iterator<?> sortIterator = descr.selectNodes("SortSupport/Sort")
				.iterator();
		while (sortIterator.hasNext()) {
			Element sort = (Element) sortIterator.next();
			String by = sort.attributeValue("by");
			Order order = Order.get(sort.attributeValue("order"));
			// A flag is set only when the attribute is exactly "true"; a missing or differently
			// spelled value counts as false.
			boolean ignoreCase = "true".equals(sort.attributeValue("ignoreCase"));
			boolean dynamic = "true".equals(sort.attributeValue("dynamic"));
			this.sortSupport.addSortAttribute(by, order, ignoreCase, dynamic);
		}

		Element ssDescr = DescriptorHelper.getChild(descr, "ScrollerSupport",
				true, this);
		this.blockFactor = NumberUtils.toInt(ssDescr.valueOf("@blockFactor"),
				-1);
		this.blockWindow = NumberUtils.toInt(ssDescr.valueOf("@blockWindow"),
				-1);
		// Rows are converted to maps so that root rows have the same shape as level rows;
		// processRootLevel casts each root row to Map.
		this.scrollerSupport = new ScrollerSupport(this.classModel,
				this.blockFactor, this.blockWindow, this) {
			protected Object convertToBean(
					List<? extends ResultHeader> headers, Object row)
					throws RTXException {
				try {
					return ResultAdapter.toMap(headers, row);
				} catch (Throwable t) {
					throw new RTXException("Unable to convert result row to bean", t);
				}
			}

			public boolean useFirstItemAsCurrent() {
				return HierarchyService.this.componentHelper.useFirstRowAsDefaultCurrent();
			}
		};
	}

	/**
	 * Returns "dataSize" even when it is zero. A plain name is read from the list bean. A name
	 * containing "[" is read from the current row instead.
	 */
	public Object computeParameterValue(String outputParamName,
			NavigationContext context) throws RTXException {
		ListBean componentBean = this.getResultBean(context);
		if (componentBean == null) {
			return null;
		} else {
			int dataSize = componentBean.getDataSize();
			if ("dataSize".equals(outputParamName))
				return dataSize;
			if (dataSize > 0) {
				final int index = outputParamName.indexOf("[");
				if (index == -1) {
					return BeanHelper.getBeanProperty(componentBean,
							outputParamName, this);
				}
				// Skips the bracket and the two characters after it, so "data[].title" leaves
				// "title". That remainder is treated as an attribute id and mapped to its property
				// name.
				outputParamName = outputParamName.substring(index + 3);
				if (outputParamName.indexOf("[") != -1) {
					// only one additional level can be retrieved
					return null;
				}

				final Object[] data = (Object[]) BeanHelper.getBeanProperty(
						componentBean, "data", this);
				final ClassKey currentKey = scrollerSupport.getCurrentKey(context, this);
				final int currentIndex = scrollerSupport.getIndex(data, currentKey);
				// The index is -1 when the current key is not among the loaded rows.
				if (currentIndex != -1) {
					return BeanHelper.getBeanProperty(data[currentIndex],
							this.domainModel.getAttributeModel(outputParamName)
									.getPropertyName(), this);
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * Builds the bean only when none is stored under "_" plus the component id for this request.
	 * If the current index is unset, it is recomputed from the current key.
	 */
	protected ListBean getResultBean(NavigationContext context)
			throws RTXException {
		ListBean componentBean = (ListBean) context.get('_' + this.getId(),
				Scope.REQUEST);
		if (componentBean == null) {
			componentBean = this.createResultBean(context);
		}
		if (componentBean.getCurrentIndex() == -1) {
			// force the current index for some cases, compute current from the
			// actual key set
			final Object[] data = (Object[]) componentBean.getData();
			ClassKey currentKey = scrollerSupport.getCurrentKey(context, this);
			componentBean.setCurrent(
					scrollerSupport.getIndex(data, currentKey), currentKey);
		}
		// The bean is stored back even when it was found, so later calls in the same request skip
		// the queries.
		context.set('_' + this.getId(), componentBean, Scope.REQUEST);
		return componentBean;
	}

	public ListBean createResultBean(NavigationContext context)
			throws RTXException {
		ListBean componentBean = new ListBean();
		DataSourceSession dataSourceSession = null;
		try {
			// The session is closed in the finally block whether the queries succeed or fail; any
			// error is logged and wrapped.
			dataSourceSession = this.getDataSource().openSession();
			QueryContext queryContext = this.createQueryContext(context);
			Map<String, Map<List<Object>, Map<?, ?>>> levelBeansByKey = new HashMap<String, Map<List<Object>, Map<?, ?>>>();
			processRootLevel(componentBean, dataSourceSession, levelBeansByKey, context, queryContext);
			// Child levels are queried only when the root produced rows.
			if (componentBean.getDataSize() > 0) {
				for (Level level : this.levels) {
					String levelId = level.id;
					// A skipped level gets no entry in levelBeansByKey, so its own child levels
					// find no parent rows and attach nothing.
					if (Queries.isEmptyPolicyApplicable(level.query, queryContext, domainModel)) {
						continue;
					}
					final ResultList<Object[]> queryResult = dataSourceSession.list(level.query, queryContext);
					final List<Object> data = new ArrayList<Object>(queryResult.size());
					final Map<List<Object>, Map<?, ?>> beans = new HashMap<List<Object>, Map<?, ?>>();
					final MultiValueMap parentBeans2Children = new MultiValueMap();
					// This is null when the parent level is missing, was skipped, or is declared
					// later.
					final Map<?, ?> parentBeans = levelBeansByKey.get(level.parentLevelId);

					levelBeansByKey.put(levelId, beans);

					final List<AttributeModel> keyAtts = level.classModel.getKeyAttributes();
					// The key values are stored column-major: one array per key attribute, indexed
					// by row.
					final Object[][] keyAttrValues = new Object[keyAtts.size()][queryResult.size()];
					for (int j = 0; j < queryResult.size(); j++) {
						Map<?, ?> rowBean = ResultAdapter.toMap(queryResult.getHeaders(), queryResult.get(j));
						List<Object> key = new ArrayList<Object>(keyAtts.size());
						for (int k = 0; k < keyAtts.size(); k++) {
							final Object keyAttrValue = rowBean.get(keyAtts.get(k).getPropertyName());
							keyAttrValues[k][j] = keyAttrValue;
							key.add(keyAttrValue);
						}
						// Parent key columns are named by the prefix plus the parent's key
						// attribute id; for example, prefix "order_" and key "id" read column
						// "order_id".
						List<Object> parentKey = new ArrayList<Object>();
						for (String keyAttrId : level.parentClass.getKeyAttributeIds()) {
							parentKey.add(rowBean.get(level.parentKeyOutputPrefix + keyAttrId));
						}

						// Every row with the same key shares one map instance, so data may hold
						// the same map several times. The identity check below keeps it from being
						// attached twice to a parent.
						if (beans.containsKey(key)) {
							// we have a duplicated row, reuse the copy to avoid multiple beans
							rowBean = beans.get(key);
						} else {
							beans.put(key, rowBean);
						}
						data.add(rowBean);

						// A row whose parent was not loaded stays in data but is attached to no
						// parent.
						if (parentBeans != null) {
							final Object parentBean = parentBeans.get(parentKey);
							if (parentBean != null) {
								Collection<?> rowBeans = (Collection<?>) parentBeans2Children.get(parentKey);
								boolean toAdd = true;
								if (rowBeans != null && !rowBeans.isEmpty()) {
									for (Object rb : rowBeans) {
										// This compares by identity, which works because duplicate
										// rows were collapsed onto a single map above.
										if (rb == rowBean) {
											toAdd = false;
											break;
										}
									}
								}
								if (toAdd) {
									parentBeans2Children.put(parentKey, rowBean);
								}
							}
						}
					}

					logKeys("LEVEL=" + levelId, data, level.classModel, context);

					// For a level "items", each parent map receives "itemsdata", "itemsheaders"
					// and "itemsdataSize". Parents without children get none of these properties.
					if (parentBeans != null) {
						for (Object key : parentBeans2Children.keySet()) {
							Object[] values = ((Collection<?>) parentBeans2Children.get(key)).toArray();
							final Object parentBean = parentBeans.get(key);
							// With maxResults 3, a parent with 5 children keeps its first 3, and
							// dataSize becomes 3.
							if (level.query.getMaxResults() > 0) {
								values = ArrayUtils.subarray(values, 0, Math.min(level.query.getMaxResults(), values.length));
							}
							PropertyUtils.setProperty(parentBean, levelId + "data", values);
							PropertyUtils.setProperty(parentBean, levelId + "headers", queryResult.getHeaders());
							PropertyUtils.setProperty(parentBean, levelId + "dataSize", new Integer(values.length));
						}
					}

					// Only the distinct keys of this level are exported, in first-seen order.
					final KeySet keySet = new KeySet(keyAttrValues, keyAtts.size(), queryResult.size());
					for (int k = 0; k < keyAtts.size(); k++) {
						queryContext.set(levelId + '.' + keyAtts.get(k).getId(), keySet.getKeyValues(k));
					}
				}
			}
			return componentBean;
		} catch (final Throwable t) {
			logError("Could not execute hierarchy view component service", t);
			throw new RTXException("Could not execute hierarchy view component service", t);
		} finally {
			this.closeSession(dataSourceSession);
		}
	}

	/**
	 * Computes the sort and runs the block query along with its count query. It fills the bean
	 * with "scroller", "data", "dataSize" and one "<keyAttrId>Array" entry per key attribute of
	 * the block, then registers the root rows for the levels.
	 */
	private void processRootLevel(ListBean componentBean,
			DataSourceSession dataSourceSession,
			Map<String, Map<List<Object>, Map<?, ?>>> levelBeansByKey,
			NavigationContext context,
			QueryContext queryContext) throws Exception {
		this.sortSupport.computeNewSortCriteria(context);
		if (!Queries.isEmptyPolicyApplicable(query, queryContext, domainModel)) {
			Query dataQuery = sortSupport.computeSortQuery(getQuery(context), context);
			Query countQuery = CountQuery.of(dataQuery, domainModel);
			ScrollerSupport.ScrollerData scrollerData = this.scrollerSupport.computeBlockData(
					dataQuery, countQuery, context, dataSourceSession);
			int dataSize = scrollerData.getData().length;
			componentBean.put("scroller", scrollerData.getScrollerInfo());
			componentBean.put("data", scrollerData.getData());
			componentBean.put("dataSize", dataSize);
			ClassKey blockKeys = scrollerData.getBlockKeys();
			// Each array holds one key attribute's values across the current block.
			for (AttributeModel keyAttribute : blockKeys.getKeyAttributes()) {
				componentBean
						.put(
								keyAttribute.getId() + "Array",
								blockKeys.getValues(keyAttribute));
			}
			this.scrollerSupport.updateContext(scrollerData, context);
			this.sortSupport.updateSortProperties(componentBean, context);

			// Root rows are registered under the component id, so a level whose parentLevel names
			// the component attaches to root rows.
			final Map<List<Object>, Map<?, ?>> beans = new HashMap<List<Object>, Map<?, ?>>();
			levelBeansByKey.put(this.getId(), beans);

			final List<AttributeModel> keyAtts = this.classModel.getKeyAttributes();
			final Object[][] keyAttrValues = new Object[keyAtts.size()][dataSize];
			for (int j = 0; j < dataSize; j++) {
				Map<?, ?> rowBean = (Map<?, ?>) scrollerData.getData()[j];
				List<Object> key = new ArrayList<Object>(keyAtts.size());
				for (int k = 0; k < keyAtts.size(); k++) {
					final Object keyAttrValue = rowBean.get(keyAtts.get(k).getPropertyName());
					keyAttrValues[k][j] = keyAttrValue;
					key.add(keyAttrValue);
				}
				// There is no deduplication here: a later row with the same key replaces the
				// earlier one in the map.
				beans.put(key, rowBean);
			}

			logKeys("LEVEL=" + getId(), scrollerData.getData(), classModel, context);

			final KeySet keySet = new KeySet(keyAttrValues, keyAtts.size(), dataSize);
			for (int k = 0; k < keyAtts.size(); k++) {
				queryContext.set(getId() + '.' + keyAtts.get(k).getId(), keySet.getKeyValues(k));
			}

			ClassKey currentKey = this.scrollerSupport.getCurrentKey(context, this);
			componentBean.setCurrent(this.scrollerSupport
					.getIndex(scrollerData.getData(), currentKey), currentKey);
		} else {
			// When the empty policy applies, no root rows are registered and no query runs.
			componentBean.setCurrentIndex(-1);
		}
		// This runs on both branches, so the sort state is exposed even when no rows were loaded.
		this.sortSupport.updateSortProperties(componentBean, context);
	}

	/**
	 * Keeps the first row of each distinct key tuple. For keys (1,A),(2,B),(1,A), the unique
	 * indices are [0,1], so getKeyValues(0) gives [1,2] and getKeyValues(1) gives [A,B]. The
	 * arrays stay aligned by position across attributes.
	 */
	private static final class KeySet {
		private final Object[][] keyAttrValues;
		private final int rowCount;
		private final List<Integer> uniqueIndices;

		KeySet(Object[][] keyAttrValues, int keyAttrCount, int rowCount) {
			this.keyAttrValues = keyAttrValues;
			this.rowCount = rowCount;
			uniqueIndices = new ArrayList<Integer>();
			final Set<List<Object>> uniqueKeys = new HashSet<List<Object>>();
			for (int j = 0; j < rowCount; j++) {
				List<Object> key = new ArrayList<Object>(keyAttrCount);
				for (int i = 0; i < keyAttrCount; i++) {
					key.add(keyAttrValues[i][j]);
				}
				if (uniqueKeys.add(key)) {
					uniqueIndices.add(new Integer(j));
				}
			}
		}

		Object[] getKeyValues(int keyAttrIndex) {
			List<Object> values = new ArrayList<Object>();
			for (int j = 0; j < rowCount; j++) {
				// The list contains check is linear, so the cost grows with rows times unique
				// keys.
				if (uniqueIndices.contains(new Integer(j))) {
					values.add(keyAttrValues[keyAttrIndex][j]);
				}
			}
			return values.toArray();
		}
	}

	/**
	 * Describes one child level: its class, the level and class of its parent, its query, and the
	 * column prefix under which its rows carry parent key values.
	 */
	private static final class Level {
		public final String id;
		public final String parentLevelId;
		public final ClassModel parentClass;
		public final ClassModel classModel;
		public final String parentKeyOutputPrefix;
		public final Query query;

		Level(Element descr, DomainModel domainModel) throws RTXException {
			id = descr.attributeValue("id");
			parentLevelId = descr.attributeValue("parentLevel");
			parentClass = domainModel.getClassModel(descr.attributeValue("parentClass"));
			classModel = domainModel.getClassModel(descr.attributeValue("class"));
			// The query is built before the class ids are checked, so a malformed query fails
			// first.
			query = QueryBuilder.configure((Element) descr.selectSingleNode("Query")).build();
			
			if (parentClass == null) {
				throw new RTXException("Invalid parent level domain-class id "
						+ descr.attributeValue("parentClass"));
			}

			if (classModel == null) {
				throw new RTXException("Invalid level domain-class id "
						+ descr.attributeValue("class"));
			}

			final List<String> roleIds = new ArrayList<String>();
			// The role chain is walked from start to end, and each role's inverse id is prepended.
			// A chain "a.b" therefore yields inverse(b)_inverse(a)_ as the prefix.
			for (String roleId : StringUtils.split(descr
					.attributeValue("associationRole"), ".")) {
				final AssociationRoleModel roleModel = domainModel
						.getAssociationRoleModel(roleId);
				// An unknown role id anywhere in the chain fails the whole level.
				if (roleModel == null) {
					throw new RTXException("Invalid association-role chain "
							+ descr.attributeValue("associationRole"));
				}
				roleIds.add(0, roleModel.getInverseRole().getId());
			}
			parentKeyOutputPrefix = StringUtils.join(roleIds, "_") + '_';
		}
	}
}
