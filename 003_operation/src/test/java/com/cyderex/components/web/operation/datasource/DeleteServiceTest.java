/*
 * Deletes category 1 by key, with o_cat2item as the cascade role, and checks that only the Paper
 * category, the notebook item and no item-tag links remain.
 */
package com.cyderex.components.web.operation.datasource;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class DeleteServiceTest extends DataTestSupport {

	@Test
	public void deletesTheQueriedCategoryWithItsItemsAlongTheCascadeRole() throws Exception {
		DeleteService delete = new DeleteService("d", manager, descr("<Class>o_cat</Class><CascadeDeleteRoles>o_cat2item</CascadeDeleteRoles>"
				+ "<Query class='o_cat'><KeyCondition id='k'/></Query>"));
		// The key condition k reads k.o_cat_oid, so category 1 is the one removed.
		assertEquals("success", run(delete, "k.o_cat_oid", "1").get("resultCode"));
		assertEquals(Arrays.asList((Object) "Paper"), sql("select o_cat_name from o_cat"));
		assertEquals(Arrays.asList((Object) "notebook"), sql("select o_item_name from o_item"));
		// count(*) is cast to int so it compares equal to Integer 0.
		assertEquals(Arrays.asList((Object) 0), sql("select cast(count(*) as int) from o_item_tag"));
	}
}
