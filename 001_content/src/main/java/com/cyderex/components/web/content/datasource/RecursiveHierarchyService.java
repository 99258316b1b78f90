/*
 * Builds a flattened tree for a hierarchy component from two queries: the main query supplies the
 * nodes and the root query supplies candidate roots. Each node row is filed under a parent key
 * built from columns named after the parent association role. addChildren then walks these lists
 * depth first from each root, so each node follows its parent with a level number. Rows carry
 * isCurrent and hasCurrent flags marking the node matching the request's current key and its
 * ancestors. computeParameterValue recomputes these flags on the stored bean when the current key
 * changes.
 */
package com.cyderex.components.web.content.datasource;

import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.query.Queries;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultAdapter;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * Hierarchy view component service needed to calculate the data bean and after
 * the components bean properties.
 */
public class RecursiveHierarchyService extends ViewComponentDataSourceService {

	/**
	 * Query for the candidate root rows, run with the same query context as the main query.
	 */
	private final Query rootQuery;
	/**
	 * Association role naming the parent; its id prefixes the columns holding the parent's key
	 * values, as in "<roleId>_<keyAttrId>".
	 */
	private final AssociationRoleModel parentRole;
	private boolean showAllAsRoot;

	/**
	 * Creates the recursive hierarchy service
	 * 
	 * @param id service id
	 * @param rtx the RTX manager
	 * @param descr the component descriptor
	 */
	public RecursiveHierarchyService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);
		parentRole = domainModel
				.getAssociationRoleModel(DescriptorHelper
						.getChildValue(descr, "ParentAssociationRole", true, this));
		rootQuery = createQuery(DescriptorHelper
				.getChild(descr, "RootQuery", true, this));
		// when set, every root query row is shown as a root node
		showAllAsRoot = BooleanUtils.toBoolean(descr.valueOf("ShowAllAsRoot")); 
	}

	/**
	 * Used only to refresh the current flags on the stored bean, and returns null for every
	 * parameter name. The flags are recomputed only when the request's current key differs from
	 * the one stored in the bean.
	 */
	public Object computeParameterValue(String outputParamName,
			NavigationContext context) throws RTXException {
		DefaultViewComponentBean componentBean = (DefaultViewComponentBean) getResultBean(context);
		if (componentBean == null) 
			return null;
		
		String currentKey = getCurrentKey(context);
		Object beanCurrentKey = componentBean.get("currentKey");
		if (!ObjectUtils.equals(currentKey, beanCurrentKey)) {
			componentBean.put("currentKey", currentKey);
			setHasCurrentProperties(componentBean, currentKey);
		}
		return null;

	}

	/**
	 * Creates the result bean.
	 * 
	 * @param context
	 *            the navigation context.
	 * @return the component bean.
	 */
	@Override
	public DefaultViewComponentBean createResultBean(NavigationContext context)
			throws RTXException {
		DefaultViewComponentBean bean = new DefaultViewComponentBean();

		DataSourceSession dataSourceSession = null;
		try {
			QueryContext queryContext = createQueryContext(context);

			// When the empty policy applies, no session is opened and the bean has data size 0 and
			// no data.
			if (Queries.isEmptyPolicyApplicable(query, queryContext, domainModel)) {
				bean.setDataSize(0);
				return bean;
			}
			
			dataSourceSession = getDataSource().openSession();
			// Both iterators are opened on the same session before either is read.
			ResultIterator<Object[]> rowIterator = dataSourceSession.iterate(getQuery(context),
					queryContext);
			ResultIterator<Object[]> rootIterator = dataSourceSession.iterate(rootQuery, 
					queryContext);

			// Maps a parent key to its child rows in query order. getParentKey never returns null,
			// so rows without parent values are filed under the empty string.
			Map parentMap = new HashMap();
			while (rowIterator.hasNext()) {
                Map rowBean = ResultAdapter.toMap(rowIterator.getHeaders(), 
                        rowIterator.next());
				String parentKey = getParentKey(rowBean);
				if (parentKey != null) {
					List children = (List) parentMap.get(parentKey);
					if (children == null) {
						children = new ArrayList();
						parentMap.put(parentKey, children);
					}
					children.add(rowBean);
				}
			}

			List rootDataList = new ArrayList();
			while (rootIterator.hasNext()) {
                Map rootBean = ResultAdapter.toMap(rootIterator.getHeaders(), 
                        rootIterator.next());
				// Unless showAllAsRoot is set, only root rows with a blank parent key become
				// roots.
				if (!showAllAsRoot) {
					if (StringUtils.isBlank(getParentKey(rootBean))) {
						rootDataList.add(rootBean);
					}
				} else {
					rootDataList.add(rootBean);
				}
			}

			List resultData = new ArrayList();
			int level = 0;
			String currentKey = getCurrentKey(context);
			// Root rows get level 0 and are flagged directly; their children start at level 1.
			for (Iterator iter = rootDataList.iterator(); iter.hasNext();) {
				Map map = (Map) iter.next();
				map.put("hasCurrent", Boolean.FALSE);
				map.put("level", NumberUtils.INTEGER_ZERO);
				Object childKey = getKey(map);
				boolean isCurrent = false;
				if (currentKey != null && childKey != null
						&& childKey.equals(currentKey)) {
					isCurrent = true;
				}
				resultData.add(map);
				// Each root walks its own copy of the parent map, because addChildren removes
				// entries as it visits them; a subtree reachable from two roots is therefore
				// listed under both.
				boolean hasCurrent = addChildren(map, new HashMap(parentMap),
						resultData, level + 1, currentKey);
				if (hasCurrent || isCurrent) {
					map.put("hasCurrent", Boolean.TRUE);
				}
				map.put("isCurrent", new Boolean(isCurrent));
			}

			logKeys("", resultData, classModel, context);
			bean.setData(resultData.toArray());
			bean.setDataSize(resultData.size());
			// The current key is stored so computeParameterValue can tell when it changes.
			bean.put("currentKey", currentKey);
			return bean;
		} catch (Throwable t) {
			logError("Could not execute recursice hierarchy view component service", 
					t);
			throw new RTXException(
					"Could not execute recursice hierarchy view component service", 
					t);
		} finally {
			closeSession(dataSourceSession);
		}
	}

	/**
	 * Appends rowBean's children, and recursively theirs, to resultData in depth-first order.
	 * Returns whether any of them is, or contains, the current node. Removing the children entry
	 * before recursing expands each key at most once per walk, which also stops a cycle in the
	 * parent links.
	 */
	private boolean addChildren(Map rowBean, Map parentMap, List resultData,
			int level, String currentKey) throws RTXException {
		Object beanKey = getKey(rowBean);
		boolean returnCurrent = false;
		List children = (List) parentMap.remove(beanKey);
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				// Child rows are copied so the maps held in the parent map are not changed by the
				// flags set here.
				Map map = new HashMap((Map) children.get(i));
				map.put("hasCurrent", Boolean.FALSE);
				map.put("level", new Integer(level));
				Object childKey = getKey(map);
				boolean isCurrent = false;
				if (currentKey != null && childKey != null
						&& childKey.equals(currentKey)) {
					// After a match the current key is cleared, so later siblings in this loop and
					// their subtrees are not compared again.
					currentKey = null;
					isCurrent = true;
				}
				resultData.add(map);
				boolean hasCurrent = addChildren(map, parentMap, resultData,
						level + 1, currentKey);
				if (hasCurrent || isCurrent) {
					returnCurrent = true;
					map.put("hasCurrent", Boolean.TRUE);
				}
				map.put("isCurrent", new Boolean(isCurrent));
			}

			return returnCurrent;
		}
		return returnCurrent;
	}

	/**
	 * Builds the node key from key attribute values in key attribute order, for example
	 * "id=7|code=A"; with no key attributes it is the empty string.
	 */
	private String getKey(Map rowBean) {
		StringBuffer buf = new StringBuffer();
		for (AttributeModel attribute : classModel.getKeyAttributes()) {
			buf.append('|').append(attribute.getId()).append('=').append(
					rowBean.get(attribute.getId()));
		}
		return buf.length() > 0 ? buf.toString().substring(1) : "";
	}

	/**
	 * Builds the parent key in the same form from the parent role's columns and leaves out
	 * attributes whose value is null, so a row with no parent values yields the empty string.
	 */
	private String getParentKey(Map rowBean) {
		StringBuffer buf = new StringBuffer();
		for (AttributeModel attribute : classModel.getKeyAttributes()) {
			String value = BeanHelper.asString(rowBean.get(parentRole.getId()
					+ "_" + attribute.getId()));
			if (value != null) {
				buf.append('|').append(attribute.getId()).append('=').append(
						value);
			}
		}
		return buf.length() > 0 ? buf.toString().substring(1) : "";
	}

	/**
	 * Reads each key attribute from request parameters named "<serviceId>.current.<attributeId>".
	 * A missing value is appended as the text null, so the result is never null.
	 */
	private String getCurrentKey(NavigationContext context) {
		StringBuffer buf = new StringBuffer();
		for (AttributeModel attribute : classModel.getKeyAttributes()) {
			String value = context.getString(getId() + ".current."
					+ attribute.getId(), Scope.REQUEST);
			buf.append('|').append(attribute.getId()).append('=').append(value);
		}
		return buf.length() > 0 ? buf.toString().substring(1) : "";
	}

	/**
	 * Marks the matching row current (with hasCurrent) and clears both flags on the other rows. Walking
	 * backwards, it flags each nearest row one level up as an ancestor with hasCurrent.
	 */
	private void setHasCurrentProperties(Object componentBean,
			String currentKey) throws RTXException {
		Object[] data = BeanHelper.asObjectArray(BeanHelper.getBeanProperty(
				componentBean, "data", this));
		for (int i = 0; i < data.length; i++) {
			Map rowBean = (Map) data[i];
			String beanKey = getKey(rowBean);
			if (currentKey.equals(beanKey)) {
				rowBean.put("isCurrent", Boolean.TRUE);
				rowBean.put("hasCurrent", Boolean.TRUE);
				int currentLevel = ((Integer) rowBean.get("level")).intValue();
				// For levels 0, 1, 2, 1, 2 with the match at the last row, the walk flags rows 3
				// and 0 and clears rows 2 and 1.
				for (int j = i - 1; j >= 0; j--) {
					Map previousRowBean = (Map) data[j];
					int level = ((Integer) previousRowBean.get("level")).intValue();
					if (level == currentLevel - 1) {
						previousRowBean.put("hasCurrent", Boolean.TRUE);
						currentLevel = level;
					} else {
						previousRowBean.put("hasCurrent", Boolean.FALSE);
					}
				}
			} else {
				rowBean.put("isCurrent", Boolean.FALSE);
				rowBean.put("hasCurrent", Boolean.FALSE);
			}
		}
	}
}
