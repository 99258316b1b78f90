// Stand-in for the platform class com.cyderex.data.query.Queries.
package com.cyderex.data.query;

import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.Condition;
import com.cyderex.data.model.query.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public final class Queries {
	private Queries() {
	}

	public static boolean hasConditions(Query query) {
		return query != null && !query.getSelector().getConditions().isEmpty();
	}

	/** The names of every input the query's conditions read; empty for null. */
	public static Collection<String> getAllParameters(Query query, DomainModel domainModel) {
		Collection<String> names = new LinkedHashSet<String>();
		if (query != null) {
			for (Condition c : query.getSelector().getConditions()) {
				names.addAll(c.getParameterNames(query, domainModel));
			}
		}
		return new ArrayList<String>(names);
	}

	/** True when a condition with inputs has an empty input. */
	public static boolean isConditionEmpty(Condition c, Query query, QueryContext context, DomainModel dm) {
		List<String> names = c.getParameterNames(query, dm);
		for (String name : names) {
			if (Values.isEmpty(context.get(name))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The query's empty policy: "allEmpty" (default) applies when every condition that reads inputs has empty ones,
	 * "anyEmpty" when one has, "none" never. A query without such conditions is never empty.
	 */
	public static boolean isEmptyPolicyApplicable(Query query, QueryContext context, DomainModel domainModel) {
		if (query == null || "none".equals(query.getEmptyPolicy())) {
			return false;
		}
		int withInputs = 0;
		int empty = 0;
		for (Condition c : query.getSelector().getConditions()) {
			if (!c.getParameterNames(query, domainModel).isEmpty()) {
				withInputs++;
				if (isConditionEmpty(c, query, context, domainModel)) {
					empty++;
				}
			}
		}
		if (withInputs == 0) {
			return false;
		}
		return "anyEmpty".equals(query.getEmptyPolicy()) ? empty > 0 : empty == withInputs;
	}
}
