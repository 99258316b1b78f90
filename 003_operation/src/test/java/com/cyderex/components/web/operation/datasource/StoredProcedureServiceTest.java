/*
 * Creates a function with two inputs and two out parameters, calls it through the stored-procedure
 * service with result type plain, and checks that each output comes back as a one-element array
 * under its parameter id. The prefix input declares no type, and the empty string passed for it is
 * expected to reach the function as null. An overriding getter captures the callable statement so
 * that it can be checked as closed afterwards.
 */
package com.cyderex.components.web.operation.datasource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.beans.DefaultOperationBean;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.CallableStatement;

import org.junit.Test;

public class StoredProcedureServiceTest extends DataTestSupport {

	@Test
	public void callsAFunctionWithOutParametersAndBindsAnUntypedEmptyInputAsNull() throws Exception {
		execute("create or replace function o_cat_total(p_cat integer, p_prefix varchar, out total numeric, out items integer) as $$"
				+ " select sum(o_item_price), cast(count(*) as integer) from o_item"
				+ " where o_item2cat = p_cat and (p_prefix is null or o_item_name like p_prefix || '%') $$ language sql");
		final CallableStatement[] called = new CallableStatement[1];
		// Positions 1 and 2 are the function's inputs and 3 and 4 its out parameters, matching the
		// order of its signature.
		StoredProcedureService sp = new StoredProcedureService("sp", manager, descr("<Statement>o_cat_total</Statement><ResultType>plain</ResultType>"
				+ "<InputParameter id='cat' type='integer' position='1'/><InputParameter id='prefix' position='2'/>"
				+ "<OutputParameter id='total' type='decimal' position='3'/><OutputParameter id='items' type='integer' position='4'/>")) {
			@Override
			protected Object invokeStatementGetter(String webmlType, CallableStatement stmt, int index) throws IllegalAccessException, InvocationTargetException {
				called[0] = stmt;
				return super.invokeStatementGetter(webmlType, stmt, index);
			}
		};
		// Category 1 with an empty prefix: with p_prefix null, no name filter applies, and the
		// function returns a total of 13.30 over 2 items.
		DefaultOperationBean bean = run(sp, "sp.cat", "1", "sp.prefix", "");
		assertEquals("success", bean.get("resultCode"));
		assertArrayEquals(new Object[] { new BigDecimal("13.30") }, (Object[]) bean.get("total"));
		// Output 4 is declared integer, so it reads back as Integer 2 rather than a decimal.
		assertArrayEquals(new Object[] { 2 }, (Object[]) bean.get("items"));
		// the call's statement is closed once its outputs are in the bean
		assertTrue(called[0].isClosed());
	}
}
