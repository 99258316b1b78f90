/*
 * Checks GetDomainModelService against the domain model of the query-app test application. It
 * covers which class ids are listed when no class is chosen, and which attributes and roles are
 * offered for a class or a role path. Both cases are run with and without per-class limits in the
 * component descriptor.
 */
package com.cyderex.components.web.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.ScopedContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class GetDomainModelServiceTest {
	private final RTXManager manager = new RTXManager(new File("src/test/resources/query-app"));

	/**
	 * Each call gets its own context. A null id gives a request with no class chosen.
	 */
	private NavigationContext request(String classId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("dm.classId", classId);
		return new DefaultNavigationContext(manager, params, new ScopedContext());
	}

	@Test
	public void listsTheClassesThenTheAttributesAndRolesOfAClassOrRolePath() throws Exception {
		GetDomainModelService service = new GetDomainModelService("dm", manager,
				DocumentHelper.parseText("<Component/>").getRootElement());
		// Without dm.classId, clsIds lists the model's classes.
		assertArrayEquals(new Object[] { "q_dept", "q_emp" }, (Object[]) service.computeParameterValue("clsIds", request(null)));

		// For a role path, the offered attributes are those of the class at its end, q_emp, with
		// their ids extended by the path.
		NavigationContext ctx = request("q_dept.q_dept2emp");
		assertArrayEquals(new Object[] { "q_dept.q_dept2emp.q_emp_name", "q_dept.q_dept2emp.q_emp_oid", "q_dept.q_dept2emp.q_emp_salary" },
				(Object[]) service.computeParameterValue("attrIds", ctx));
		// attrTypes runs parallel to attrIds: name is a string, oid an integer and salary a
		// decimal.
		assertArrayEquals(new Object[] { "string", "integer", "decimal" }, (Object[]) service.computeParameterValue("attrTypes", ctx));
		// clsLabels and clsIds are parallel as well. Each role of q_emp is offered as a further
		// step on the path.
		assertArrayEquals(new Object[] { "QDept (dept)", "QEmp (boss)", "QEmp (reports)" },
				(Object[]) service.computeParameterValue("clsLabels", ctx));
		assertArrayEquals(new Object[] { "q_dept.q_dept2emp.q_emp2dept", "q_dept.q_dept2emp.q_emp2boss", "q_dept.q_dept2emp.q_boss2emp" },
				(Object[]) service.computeParameterValue("clsIds", ctx));
	}

	@Test
	public void offersOnlyTheConfiguredAttributesAndRolesToConfiguredClasses() throws Exception {
		GetDomainModelService service = new GetDomainModelService("dm", manager, DocumentHelper.parseText("<Component>"
				+ "<Class id='q_emp' attributes='q_emp_salary q_emp_name'/><Class id='q_dept' hideRoles='true'/></Component>").getRootElement());
		NavigationContext ctx = request("q_emp");
		// The ids come back with name before salary, not in the order the attributes are listed in
		// the descriptor.
		assertArrayEquals(new Object[] { "q_emp.q_emp_name", "q_emp.q_emp_salary" }, (Object[]) service.computeParameterValue("attrIds", ctx));
		assertArrayEquals(new Object[] { "q_emp.q_emp2dept", "q_emp.q_emp2boss", "q_emp.q_boss2emp" },
				(Object[]) service.computeParameterValue("clsIds", ctx));
		assertEquals(0, ((Object[]) service.computeParameterValue("clsIds", request("q_dept"))).length);
	}
}
