// Stand-in for the platform class com.cyderex.data.model.query.SelectorBuilder.
package com.cyderex.data.model.query;

/** Adds conditions to the query being built. */
public class SelectorBuilder {
	private final Query query;

	SelectorBuilder(Query query) {
		this.query = query;
	}

	/**
	 * A condition on an attribute (set with attribute(id)) equal to the input named by the condition id
	 * (SwitchService binds its value under the id); the second argument is only the condition's name.
	 */
	public Condition attributeCondition(String conditionId, String name) {
		Condition c = new Condition(conditionId, Condition.Kind.ATTRIBUTE);
		query.selector.getConditions().add(c);
		return c;
	}

	public Condition roleCondition(String conditionId, String rolePath) {
		Condition c = new Condition(conditionId, Condition.Kind.ROLE);
		c.path = rolePath;
		query.selector.getConditions().add(c);
		return c;
	}
}
