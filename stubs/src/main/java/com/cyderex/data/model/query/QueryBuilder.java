// Stand-in for the platform class com.cyderex.data.model.query.QueryBuilder.
package com.cyderex.data.model.query;

import com.cyderex.rtx.RTXException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * Builds a Query in code, or from a query element of the stand-in's plain format:
 * {@code <Query class= maxResults= emptyPolicy=> <Output path= attribute=/> <KeyCondition id=/>
 * <AttributeCondition id= attribute= predicate= input= value= path= ignoreCase=/> <RoleCondition id= role=/>
 * <Order attribute= order= ignoreCase=/> </Query>}.
 */
public class QueryBuilder {
	private final Query query = new Query();

	private QueryBuilder(String classId) {
		query.dataBinding = classId;
	}

	public static QueryBuilder from(String classId) {
		return new QueryBuilder(classId);
	}

	/** A builder over the element; a null element builds null. */
	public static QueryBuilder configure(Element e) throws RTXException {
		if (e == null) {
			return new QueryBuilder(null) {
				@Override
				public Query build() {
					return null;
				}
			};
		}
		String cls = e.attributeValue("class");
		if (StringUtils.isBlank(cls)) {
			throw new RTXException("Query element <" + e.getName() + "> has no class attribute");
		}
		QueryBuilder b = new QueryBuilder(cls);
		Query q = b.query;
		q.maxResults = NumberUtils.toInt(e.attributeValue("maxResults"), 0);
		q.emptyPolicy = StringUtils.defaultIfEmpty(e.attributeValue("emptyPolicy"), "allEmpty");
		for (Object o : e.elements()) {
			Element c = (Element) o;
			String name = c.getName();
			if ("Output".equals(name)) {
				q.outputs.add(new Query.Output(c.attributeValue("path"), c.attributeValue("attribute")));
			} else if ("Order".equals(name)) {
				q.sortItems.add(new Query.SortItem(c.attributeValue("attribute"), Order.get(c.attributeValue("order")),
						"true".equals(c.attributeValue("ignoreCase"))));
			} else if (name.endsWith("Condition")) {
				Condition.Kind kind = "KeyCondition".equals(name) ? Condition.Kind.KEY
						: "RoleCondition".equals(name) ? Condition.Kind.ROLE : Condition.Kind.ATTRIBUTE;
				Condition cond = new Condition(c.attributeValue("id"), kind);
				cond.attribute = c.attributeValue("attribute");
				cond.predicate = StringUtils.defaultIfEmpty(c.attributeValue("predicate"), "eq");
				cond.input = c.attributeValue("input");
				cond.path = kind == Condition.Kind.ROLE ? c.attributeValue("role") : c.attributeValue("path");
				cond.value = c.attributeValue("value");
				cond.ignoreCase = "true".equals(c.attributeValue("ignoreCase"));
				q.selector.getConditions().add(cond);
			}
		}
		return b;
	}

	/** Outputs these attributes of the class. */
	public QueryBuilder select(String... attributeIds) {
		for (String a : attributeIds) {
			query.outputs.add(new Query.Output(null, a));
		}
		return this;
	}

	public SelectorBuilder selector() {
		return new SelectorBuilder(query);
	}

	public QueryBuilder emptyPolicy(String policy) {
		query.emptyPolicy = policy;
		return this;
	}

	public Query build() {
		return query;
	}
}
