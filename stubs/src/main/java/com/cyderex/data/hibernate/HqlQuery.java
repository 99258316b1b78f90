// Stand-in helper of the platform data layer (com.cyderex.data.hibernate.HqlQuery): a Query as HQL with parameters.
package com.cyderex.data.hibernate;

import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.Condition;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.query.AttributeHeader;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.Queries;
import com.cyderex.data.query.Values;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Compiles a Query: rows start with the class key attributes, then the outputs (all attributes when none are given);
 * role paths are left joins; conditions whose inputs are empty are left out; values are bound as parameters.
 */
public class HqlQuery {
	public final String hql;
	public final Map<String, Object> parameters = new LinkedHashMap<String, Object>();
	public final List<AttributeHeader> headers = new ArrayList<AttributeHeader>();
	private final Map<String, String> aliases = new LinkedHashMap<String, String>();
	private final List<String> selects = new ArrayList<String>();
	private final StringBuilder joins = new StringBuilder();
	private final DomainModel dm;

	public HqlQuery(Query query, QueryContext context, DomainModel dm) {
		this.dm = dm;
		ClassModel cm = dm.getClassModel(query.getDataBinding());
		if (cm == null) {
			throw new IllegalArgumentException("Unknown class " + query.getDataBinding());
		}
		String key = cm.getKeyAttributes().get(0).getPropertyName();
		aliases.put("", "e");
		if (!query.isCount()) {
			for (AttributeModel a : cm.getKeyAttributes()) {
				addOutput(null, a);
			}
			if (query.getOutputs().isEmpty()) {
				for (AttributeModel a : cm.getAttributes()) {
					if (!a.isDerived()) {
						addOutput(null, a);
					}
				}
			}
			for (Query.Output o : query.getOutputs()) {
				addOutput(StringUtils.trimToNull(o.path), dm.getAttributeModel(o.attribute));
			}
		}
		List<String> where = new ArrayList<String>();
		for (Condition c : query.getSelector().getConditions()) {
			if (!c.getParameterNames(query, dm).isEmpty() && Queries.isConditionEmpty(c, query, context, dm)) {
				continue;
			}
			if (c.getKind() == Condition.Kind.KEY) {
				for (AttributeModel a : cm.getKeyAttributes()) {
					where.add("e." + a.getPropertyName() + " in (" + param(convertAll(context.get(c.getId() + "." + a.getId()), a)) + ")");
				}
			} else if (c.getKind() == Condition.Kind.ROLE) {
				ClassModel target = c.getPathTarget(dm);
				AttributeModel tk = target.getKeyAttributes().get(0);
				where.add(subquery(cm, key, c.getPath(), "x." + tk.getPropertyName() + " in ("
						+ param(convertAll(context.get(c.getId() + "." + tk.getId()), tk)) + ")"));
			} else {
				AttributeModel a = dm.getAttributeModel(c.getAttribute());
				String path = StringUtils.trimToNull(c.getPath());
				String expr = (path == null ? "e." : "x.") + a.getMappedPropertyName();
				Object value = c.getValue() != null ? c.getValue() : context.get(c.getInput());
				String pred = predicate(expr, c, a, value);
				where.add(path == null ? pred : subquery(cm, key, path, pred));
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append(query.isCount() ? "select count(*)" : "select " + StringUtils.join(selects, ", "));
		sb.append(" from ").append(cm.getLogicClassName()).append(" e").append(joins);
		if (!where.isEmpty()) {
			sb.append(" where ").append(StringUtils.join(where, " and "));
		}
		if (!query.isCount() && !query.getSortItems().isEmpty()) {
			List<String> orders = new ArrayList<String>();
			for (Query.SortItem s : query.getSortItems()) {
				String expr = sortExpression(cm, s.attribute);
				orders.add((s.ignoreCase ? "lower(" + expr + ")" : expr) + " " + s.order.toHql());
			}
			sb.append(" order by ").append(StringUtils.join(orders, ", "));
		}
		hql = sb.toString();
	}

	private void addOutput(String path, AttributeModel a) {
		String id = path == null ? a.getId() : path.replace('.', '_') + "_" + a.getId();
		for (AttributeHeader h : headers) {
			if (h.getId().equals(id)) {
				return;
			}
		}
		headers.add(new AttributeHeader(id, path == null ? a.getPropertyName() : id, a));
		selects.add(alias(path == null ? "" : path) + "." + a.getMappedPropertyName());
	}

	private String alias(String path) {
		String alias = aliases.get(path);
		if (alias == null) {
			int dot = path.lastIndexOf('.');
			String parent = alias(dot < 0 ? "" : path.substring(0, dot));
			AssociationRoleModel role = dm.getAssociationRoleModel(path.substring(dot + 1));
			alias = "j" + aliases.size();
			joins.append(" left join ").append(parent).append('.').append(role.getPropertyName()).append(' ').append(alias);
			aliases.put(path, alias);
		}
		return alias;
	}

	private String sortExpression(ClassModel cm, String attributeOrHeaderId) {
		for (int i = 0; i < headers.size(); i++) {
			if (headers.get(i).getId().equals(attributeOrHeaderId) || headers.get(i).getName().equals(attributeOrHeaderId)) {
				return selects.get(i);
			}
		}
		AttributeModel a = dm.getAttributeModel(attributeOrHeaderId);
		return "e." + (a != null ? a.getMappedPropertyName() : attributeOrHeaderId);
	}

	/** key in (select s.key from Class s join s.r1 x1 join x1.r2 x where pred), pred on alias x. */
	private String subquery(ClassModel cm, String key, String path, String pred) {
		StringBuilder sb = new StringBuilder("e.").append(key).append(" in (select s.").append(key).append(" from ")
				.append(cm.getLogicClassName()).append(" s");
		String[] roles = StringUtils.split(path, '.');
		String prev = "s";
		for (int i = 0; i < roles.length; i++) {
			String alias = i == roles.length - 1 ? "x" : "x" + i;
			sb.append(" join ").append(prev).append('.').append(dm.getAssociationRoleModel(roles[i]).getPropertyName()).append(' ').append(alias);
			prev = alias;
		}
		return sb.append(" where ").append(pred).append(')').toString();
	}

	private String predicate(String expr, Condition c, AttributeModel a, Object value) {
		String p = c.getPredicate();
		if ("isNull".equals(p)) {
			return expr + " is null";
		}
		if ("isNotNull".equals(p)) {
			return expr + " is not null";
		}
		boolean text = p.equals("like") || p.equals("contains") || p.equals("notContains") || p.equals("beginsWith")
				|| p.equals("endsWith") || c.isIgnoreCase();
		List<Object> values = convertAll(value, text ? null : a);
		String x = c.isIgnoreCase() ? "lower(" + expr + ")" : expr;
		if (c.isIgnoreCase()) {
			for (int i = 0; i < values.size(); i++) {
				values.set(i, values.get(i).toString().toLowerCase());
			}
		}
		if (p.equals("eq") || p.equals("in")) {
			return x + " in (" + param(values) + ")";
		}
		if (p.equals("neq") || p.equals("notIn")) {
			return x + " not in (" + param(values) + ")";
		}
		List<String> parts = new ArrayList<String>();
		for (Object v : values) {
			if (p.equals("lt") || p.equals("lteq") || p.equals("gt") || p.equals("gteq")) {
				String op = p.equals("lt") ? "<" : p.equals("lteq") ? "<=" : p.equals("gt") ? ">" : ">=";
				parts.add(x + " " + op + " " + param(v));
			} else {
				String s = p.equals("beginsWith") ? v + "%" : p.equals("endsWith") ? "%" + v
						: p.equals("like") ? v.toString() : "%" + v + "%";
				parts.add(x + (p.equals("notContains") ? " not like " : " like ") + param(s));
			}
		}
		return "(" + StringUtils.join(parts, p.equals("notContains") ? " and " : " or ") + ")";
	}

	private static List<Object> convertAll(Object value, AttributeModel a) {
		List<Object> list = new ArrayList<Object>();
		for (Object v : Values.asList(value)) {
			if (!Values.isEmpty(v)) {
				list.add(Values.convert(v, a));
			}
		}
		return list;
	}

	/** Binds the parameters to a Hibernate query (lists as parameter lists). */
	public org.hibernate.Query bind(org.hibernate.Query q) {
		for (Map.Entry<String, Object> e : parameters.entrySet()) {
			if (e.getValue() instanceof java.util.Collection) {
				q.setParameterList(e.getKey(), (java.util.Collection<?>) e.getValue());
			} else {
				q.setParameter(e.getKey(), e.getValue());
			}
		}
		return q;
	}

	private String param(Object value) {
		String name = "p" + parameters.size();
		parameters.put(name, value);
		return ":" + name;
	}
}
