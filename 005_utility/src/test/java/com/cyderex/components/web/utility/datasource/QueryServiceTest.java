/*
 * Runs QueryService in fixed SQL and HQL modes and in the DYNAMIC mode, where the query is
 * composed from request parameters over domain model paths. Each service shares one descriptor
 * shape built by query, and run from QueryTestSupport executes it with key/value parameter pairs.
 * The tests then read per-output arrays, row maps under data, counts and error keys from the bean.
 * Changes made by the update case are visible to the select that runs after it.
 */
package com.cyderex.components.web.utility.datasource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyderex.rtx.beans.HybridComponentBean;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;

public class QueryServiceTest extends QueryTestSupport {

	/**
	 * Input a is a required decimal. names defaults to a pipe-separated list of three names used
	 * as a list parameter, and the outputs name and salary collect per-row values. A null text
	 * leaves out QueryText, because DYNAMIC mode composes its own query.
	 */
	private QueryService query(String id, String language, String mode, String text) throws Exception {
		return new QueryService(id, manager, descr("<Language>" + language + "</Language><Mode>" + mode + "</Mode>"
				+ "<Results/>" + (text == null ? "" : "<QueryText>" + text + "</QueryText>")
				+ "<QueryInput id='a' name='a' type='decimal' required='true'/>"
				+ "<QueryInput id='names' name='names' type='string'>Ada|Bob|Cy</QueryInput>"
				+ "<QueryOutput id='name' name='name' type='string'/><QueryOutput id='salary' name='salary' type='decimal'/>"));
	}

	/**
	 * Pulls the name entry out of each row map, in row order.
	 */
	private static String[] names(Object... rows) {
		String[] names = new String[rows.length];
		for (int i = 0; i < rows.length; i++) {
			names[i] = (String) ((Map<?, ?>) rows[i]).get("name");
		}
		return names;
	}

	@Test
	public void runsSqlAndHqlSelectsAndAnUpdate() throws Exception {
		// &gt; is the XML escape for >, and the trailing semicolon is part of the SQL text handed
		// to the service.
		QueryService sql = query("sql", "SQL", "SELECT", "select q_emp_name, q_emp_salary from q_emp"
				+ " where q_emp_salary &gt;= :a and q_emp_name in (:names) order by q_emp_name;");
		// With a at 3500, two of the default names qualify. The rows are sorted by name, and the
		// salaries 5000.00 and 4000.00 follow that order.
		HybridComponentBean bean = run(sql, "sql.a", "3500");
		assertArrayEquals(new Object[] { "Ada", "Cy" }, (Object[]) bean.get("name"));
		assertArrayEquals(new Object[] { new BigDecimal("5000.00"), new BigDecimal("4000.00") }, (Object[]) bean.get("salary"));
		// An empty required a gives no rows rather than an exception.
		assertEquals(0, ((Integer) run(sql, "sql.a", "").get("dataSize")).intValue());

		QueryService hql = query("hql", "HQL", "SELECT", "select e.name, e.salary from QEmp e"
				+ " where e.salary &lt; :a and e.name in (:names) order by e.name");
		// The names given here replace the default list. With a single row, the outputs are single
		// values, not arrays.
		bean = run(hql, "hql.a", "5000", "hql.names", new String[] { "Bob", "Ada" });
		assertEquals("Bob", bean.get("name"));
		assertEquals(new BigDecimal("3000.00"), bean.get("salary"));

		QueryService update = query("up", "HQL", "UPDATE", "update QEmp set salary = salary + :a where name in (:names)");
		// The update affects all three default names, so updateResult is 3, and the SQL select at
		// 4000 afterwards sees the raised salaries.
		assertEquals(3, ((Integer) run(update, "up.a", "100").get("updateResult")).intValue());
		assertArrayEquals(new Object[] { new BigDecimal("5100.00"), new BigDecimal("4100.00") },
				(Object[]) run(sql, "sql.a", "4000").get("salary"));
	}

	@Test
	public void composesAnAggregateAcrossARoleWithAConditionAndASort() throws Exception {
		QueryService dynamic = query("d", "HQL", "DYNAMIC", null);
		// groupBy marks the department name as a grouping column, and agrOps sums salary across
		// the q_dept2emp role. The eq value is split at | into an in-list, so a name with no match
		// just adds nothing. The summed values come back as strings.
		HybridComponentBean bean = run(dynamic, "d.displayAttrIds", new String[] { "q_dept.q_dept_name", "q_dept.q_dept2emp.q_emp_salary" },
				"d.groupBy", new String[] { "true", "" }, "d.agrOps", new String[] { "", "sum" },
				"d.condAttrIds", "q_dept.q_dept2emp.q_emp_name", "d.condAttrPredicates", "eq", "d.condValues", "Ada|Cy|Dan",
				"d.sortCriteria", "desc");
		Object[] rows = (Object[]) bean.get("data");
		assertArrayEquals(new String[] { "Sales", "Labs" }, names(rows));
		assertEquals("6500.00", ((Map<?, ?>) rows[0]).get("salary"));
		assertEquals("5000.00", ((Map<?, ?>) rows[1]).get("salary"));
	}

	@Test
	public void joinsTheSameRoleAtTwoDepthsAndQueriesUnjoinedPathsThroughASubquery() throws Exception {
		QueryService dynamic = query("d", "HQL", "DYNAMIC", null);
		// q_emp2dept is reached both directly and through the boss role, and the repeated column
		// name gets the suffixes _2 and _3 in display order. The q_boss2emp condition path is not
		// displayed, so it is queried through a subquery. containsIgnoreCase lowers both sides and
		// wraps the value as %an%.
		HybridComponentBean bean = run(dynamic, "d.displayAttrIds",
				new String[] { "q_emp.q_emp_name", "q_emp.q_emp2boss.q_emp2dept.q_dept_name", "q_emp.q_emp2dept.q_dept_name" },
				"d.sortAttrIds", "q_emp.q_emp_name", "d.sortCriteria", "asc",
				"d.condAttrIds", new String[] { "q_emp.q_emp_salary", "q_emp.q_boss2emp.q_emp_name" },
				"d.condAttrPredicates", new String[] { "lt", "containsIgnoreCase" }, "d.condValues", new String[] { "4500", "AN" },
				"d.booleanOperator", "and");
		Object[] rows = (Object[]) bean.get("data");
		assertArrayEquals(new String[] { "Cy" }, names(rows));
		assertEquals("Labs", ((Map<?, ?>) rows[0]).get("name_2"));
		assertEquals("Sales", ((Map<?, ?>) rows[0]).get("name_3"));
	}

	@Test
	public void fillsConfiguredOutputsByNameAndSortsPositionsPastTheCriteriaAscending() throws Exception {
		// one composed column for two configured outputs; three sort attributes for two criteria
		HybridComponentBean bean = run(query("d", "HQL", "DYNAMIC", null), "d.displayAttrIds", "q_emp.q_emp_salary",
				"d.sortAttrIds", new String[] { "q_emp.q_emp2dept.q_dept_name", "q_emp.q_emp_name", "q_emp.q_emp_salary" },
				"d.sortCriteria", new String[] { "desc", "" });
		assertArrayEquals(new Object[] { "2500.00", "4000.00", "3000.00", "5000.00" }, (Object[]) bean.get("salary"));
		// No composed column feeds the name output, so it is filled with four nulls, one per row.
		assertArrayEquals(new Object[4], (Object[]) bean.get("name"));
	}

	@Test
	public void reportsAnErrorKeyWithoutDisplayAttributes() throws Exception {
		// Conditions alone are not enough: without displayAttrIds no query runs, dataSize is 0 and
		// errors holds the message key.
		HybridComponentBean bean = run(query("d", "HQL", "DYNAMIC", null), "d.condAttrIds", "q_emp.q_emp_name");
		assertEquals(0, ((Integer) bean.get("dataSize")).intValue());
		assertArrayEquals(new Object[] { "Query.noDiplayAtrributes" }, (Object[]) bean.get("errors"));
	}
}
