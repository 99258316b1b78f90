// Stand-in for the platform class com.cyderex.data.model.query.Order.
package com.cyderex.data.model.query;

public final class Order {
	public static final Order ASCENDING = new Order("asc");
	public static final Order DESCENDING = new Order("desc");

	private final String hql;

	private Order(String hql) {
		this.hql = hql;
	}

	/** "desc"/"descending" (any case) give DESCENDING; anything else, null included, ASCENDING. */
	public static Order get(String name) {
		return name != null && name.trim().toLowerCase().startsWith("desc") ? DESCENDING : ASCENDING;
	}

	public String toHql() {
		return hql;
	}

	@Override
	public String toString() {
		return hql;
	}
}
