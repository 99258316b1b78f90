// Stand-in for the platform class com.cyderex.data.model.query.Selector.
package com.cyderex.data.model.query;

import java.util.ArrayList;
import java.util.List;

/** The conditions of a query (all must hold). */
public class Selector {
	private final List<Condition> conditions = new ArrayList<Condition>();

	public List<Condition> getConditions() {
		return conditions;
	}
}
