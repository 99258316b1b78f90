package com.cyderex.components.web.operation.datasource;

import static org.junit.Assert.assertArrayEquals;

import com.cyderex.rtx.beans.DefaultOperationBean;

import java.math.BigDecimal;

import org.junit.Test;

public class PostgreSQLStoredProcedureServiceTest extends DataTestSupport {

	@Test
	public void readsTheRowsOfASetReturningFunction() throws Exception {
		execute("create or replace function o_items_above(p_min numeric) returns table(name varchar, price numeric) as $$"
				+ " select o_item_name, o_item_price from o_item where o_item_price > p_min order by o_item_price $$ language sql");
		PostgreSQLStoredProcedureService sp = new PostgreSQLStoredProcedureService("pg", manager, descr("<Statement>o_items_above</Statement>"
				+ "<ResultType>set</ResultType><InputParameter id='min' type='decimal' position='1'/>"
				+ "<OutputParameter id='name' type='string' position='1'/><OutputParameter id='price' type='decimal' position='2'/>"));
		DefaultOperationBean bean = run(sp, "pg.min", "1");
		assertArrayEquals(new Object[] { "notebook", "fountain pen" }, (Object[]) bean.get("name"));
		assertArrayEquals(new Object[] { new BigDecimal("3.20"), new BigDecimal("12.50") }, (Object[]) bean.get("price"));
	}
}
