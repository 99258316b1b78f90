/*
 * Checks SelectorService, built from an XML description over the q_emp class, through
 * QueryTestSupport's run helper. Each output column comes back as an array named after its
 * attribute plus "Array", and a path output also takes the path as a prefix. A department key
 * selects the rows, sorted by name in descending order. The test also covers a request with no key
 * and one with an unknown key.
 */
package com.cyderex.components.web.utility.datasource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyderex.rtx.beans.HybridComponentBean;

import java.math.BigDecimal;

import org.junit.Test;

public class SelectorServiceTest extends QueryTestSupport {

	@Test
	public void returnsTheColumnsOfTheQueryAsArrays() throws Exception {
		SelectorService selector = new SelectorService("s", manager, descr("<Query class='q_emp'>"
				+ "<Output attribute='q_emp_name'/><Output attribute='q_emp_salary'/><Output path='q_emp2dept' attribute='q_dept_name'/>"
				+ "<RoleCondition id='dept' role='q_emp2dept'/><Order attribute='q_emp_name' order='desc'/></Query>"
				+ "<OutgoingLink code='success.Not Found' to='none'/>"));
		// Department 1 gives two employees, sorted by name in descending order: Dan, then Cy. The
		// salaries keep their scale of two decimals, and both rows reach the same department name
		// through the q_emp2dept path.
		HybridComponentBean bean = run(selector, "dept.q_dept_oid", "1");
		assertEquals(2, bean.getInt("dataSize", -1));
		assertArrayEquals(new Object[] { "Dan", "Cy" }, (Object[]) bean.get("q_emp_nameArray"));
		assertArrayEquals(new Object[] { new BigDecimal("2500.00"), new BigDecimal("4000.00") }, (Object[]) bean.get("q_emp_salaryArray"));
		assertArrayEquals(new Object[] { "Sales", "Sales" }, (Object[]) bean.get("q_emp2dept_q_dept_nameArray"));

		// With no dept.q_dept_oid parameter the selector yields zero rows and sets no column
		// arrays at all, not empty ones.
		bean = run(selector);
		assertEquals(0, bean.getInt("dataSize", -1));
		assertNull(bean.get("q_emp_nameArray"));
		// An unknown department key (99) selects nothing, and the run reports the configured
		// "success.Not Found" result code.
		assertEquals("success.Not Found", run(selector, "dept.q_dept_oid", "99").get("resultCode"));
	}
}
