/*
 * Creates a set-returning SQL function, runs the PostgreSQL stored-procedure service on it with
 * result type set, and checks that each returned column lands in the bean as an array under its
 * output parameter id. An anonymous subclass overrides the result-set getter to capture the result
 * set and its statement while the rows are read. After the run, the test asserts that both were
 * closed.
 */
package com.cyderex.components.web.operation.datasource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.context.NavigationContext;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

public class PostgreSQLStoredProcedureServiceTest extends DataTestSupport {

	@Test
	public void readsTheRowsOfASetReturningFunction() throws Exception {
		execute("create or replace function o_items_above(p_min numeric) returns table(name varchar, price numeric) as $$"
				+ " select o_item_name, o_item_price from o_item where o_item_price > p_min order by o_item_price $$ language sql");
		// One-element arrays act as holders the anonymous subclass can write to, because a local
		// it captures must be effectively final.
		final ResultSet[] read = new ResultSet[1];
		final Statement[] prepared = new Statement[1];
		PostgreSQLStoredProcedureService sp = new PostgreSQLStoredProcedureService("pg", manager, descr("<Statement>o_items_above</Statement>"
				+ "<ResultType>set</ResultType><InputParameter id='min' type='decimal' position='1'/>"
				+ "<OutputParameter id='name' type='string' position='1'/><OutputParameter id='price' type='decimal' position='2'/>")) {
			@Override
			protected Object invokeResultSetGetter(String webmlType, ResultSet resultSet, int index, NavigationContext context)
					throws IllegalAccessException, InvocationTargetException, RTXException, SQLException, IOException {
				read[0] = resultSet;
				// The statement is taken while the result set is still open, because JDBC
				// getStatement throws on a closed result set.
				prepared[0] = resultSet.getStatement();
				return super.invokeResultSetGetter(webmlType, resultSet, index, context);
			}
		};
		// With min 1, items priced at or below 1 are left out, and the rows come in ascending
		// price order, as set by the function's order by.
		DefaultOperationBean bean = run(sp, "pg.min", "1");
		assertArrayEquals(new Object[] { "notebook", "fountain pen" }, (Object[]) bean.get("name"));
		// The scale matters here, because BigDecimal.equals compares scale, so 3.2 would not match
		// 3.20.
		assertArrayEquals(new Object[] { new BigDecimal("3.20"), new BigDecimal("12.50") }, (Object[]) bean.get("price"));
		// the rows are in the bean, so the result set and its statement are closed
		assertTrue(read[0].isClosed());
		assertTrue(prepared[0].isClosed());
	}
}
