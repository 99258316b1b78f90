// Stand-in for the platform class com.cyderex.rtx.datasource.SortSupport.
package com.cyderex.rtx.datasource;

import com.cyderex.data.model.query.Order;
import com.cyderex.data.model.query.Query;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sort criteria of a list: the configured ones, and a requested one (request {@code <ownerId>.sortBy} = an attribute
 * configured as dynamic, {@code <ownerId>.sortOrder} = asc|desc) put first; the last "history" criteria are kept in
 * the session. The bean gets sortBy, sortOrder and sortCriteria ("attr asc" texts).
 */
public class SortSupport {
	private final Service owner;
	private int history = 1;
	private final List<Query.SortItem> configured = new ArrayList<Query.SortItem>();
	private final List<String> dynamic = new ArrayList<String>();

	public SortSupport(Service owner) {
		this.owner = owner;
	}

	public void setSortAttributesNumber(int history) {
		this.history = history;
	}

	public void addSortAttribute(String by, Order order, boolean ignoreCase, boolean dynamic) {
		configured.add(new Query.SortItem(by, order, ignoreCase));
		if (dynamic) {
			this.dynamic.add(by);
		}
	}

	private String key() {
		return owner.getId() + ".sort";
	}

	@SuppressWarnings("unchecked")
	private List<Query.SortItem> current(NavigationContext context) {
		List<Query.SortItem> items = (List<Query.SortItem>) context.get(key(), Scope.SESSION);
		return items != null ? items : configured;
	}

	public void computeNewSortCriteria(NavigationContext context) {
		String by = context.getString(owner.getId() + ".sortBy", Scope.REQUEST);
		if (by == null || !dynamic.contains(by)) {
			return;
		}
		boolean ignoreCase = false;
		for (Query.SortItem s : configured) {
			ignoreCase |= s.attribute.equals(by) && s.ignoreCase;
		}
		List<Query.SortItem> items = new ArrayList<Query.SortItem>();
		items.add(new Query.SortItem(by, Order.get(context.getString(owner.getId() + ".sortOrder", Scope.REQUEST)), ignoreCase));
		for (Query.SortItem s : current(context)) {
			if (items.size() < Math.max(1, history) && !s.attribute.equals(by)) {
				items.add(s);
			}
		}
		context.set(key(), items, Scope.SESSION);
	}

	public Query computeSortQuery(Query query, NavigationContext context) {
		List<Query.SortItem> items = current(context);
		return items.isEmpty() ? query : query.withSort(items);
	}

	@SuppressWarnings("unchecked")
	public void updateSortProperties(Object bean, NavigationContext context) {
		List<Query.SortItem> items = current(context);
		List<String> criteria = new ArrayList<String>();
		for (Query.SortItem s : items) {
			criteria.add(s.attribute + " " + s.order);
		}
		Map<String, Object> map = (Map<String, Object>) bean;
		map.put("sortBy", items.isEmpty() ? null : items.get(0).attribute);
		map.put("sortOrder", items.isEmpty() ? null : items.get(0).order.toString());
		map.put("sortCriteria", criteria.toArray(new String[criteria.size()]));
	}
}
