/*
 * Exercises the update service on items in four cases: by key for one object, by key in bulk, by a
 * query that matches nothing, and in bulk with a query, an entity bean and blob names. Parameter
 * names are the service id plus an attribute, role path or condition id. Each case checks the
 * returned bean and reads the stored rows back with SQL.
 */
package com.cyderex.components.web.operation.datasource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyderex.rtx.beans.DefaultOperationBean;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

public class UpdateServiceTest extends DataTestSupport {

	@Test
	public void updatesByKeyAndReportsNotFoundForAnEmptyQuery() throws Exception {
		Object oid = sql("select o_item_oid from o_item where o_item_name = ?", "notebook").get(0);
		UpdateService byKey = new UpdateService("u", manager, descr("<Class>o_item</Class>"));
		// Passing the o_item_oid key makes the update target that object, and $$NULL$$ sets the
		// price to null, as the stored row shows.
		DefaultOperationBean bean = run(byKey, "u.o_item_oid", oid.toString(), "u.o_item_name", "sketchbook",
				"u.o_item_price", "$$NULL$$", "u.o_item2cat.o_cat_oid", "1");
		assertArrayEquals(new Object[] { oid }, (Object[]) bean.get("o_item_oidArray"));
		assertArrayEquals(new Object[] { "sketchbook", null, 1 },
				(Object[]) sql("select o_item_name, o_item_price, o_item2cat from o_item where o_item_oid = ?", oid).get(0));

		// bulk by a generated key: each pass updates its own object
		Object pen = sql("select o_item_oid from o_item where o_item_name = ?", "fountain pen").get(0);
		UpdateService bulk = new UpdateService("b", manager, descr("<Class>o_item</Class><Bulk>true</Bulk>"));
		// Keys and prices pair up by pass, so the first key gets 150 and the second gets 530.
		run(bulk, "b.o_item_oid", new String[] { oid.toString(), pen.toString() }, "b.o_item_price", new String[] { "150", "530" });
		// Ordering by o_item_oid = ? desc puts the row of the first key first, so the prices line
		// up with the keys in the order passed.
		assertEquals(Arrays.asList(new BigDecimal("150.00"), new BigDecimal("530.00")), sql(
				"select o_item_price from o_item where o_item_oid in (?, ?) order by o_item_oid = ? desc", oid, pen, oid));

		// The outgoing link coded success.Not Found gives the service that code to report when the
		// query, which matches items by name, finds nothing.
		UpdateService byQuery = new UpdateService("q", manager, descr("<Class>o_item</Class><OutgoingLink code='success.Not Found' to='x'/>"
				+ "<Query class='o_item'><AttributeCondition id='q.name' attribute='o_item_name'/></Query>"));
		bean = run(byQuery, "q.name", "no such item", "q.o_item_price", "9");
		assertEquals("success.Not Found", bean.get("resultCode"));
		// No object matched, so the key array is present but empty.
		assertEquals(0, ((Object[]) bean.get("o_item_oidArray")).length);
	}

	@Test
	public void bulkSplitsCustomBlobNamesAndRepeatsASingleEntityBean() throws Exception {
		java.util.Map<String, Object> item = new java.util.HashMap<String, Object>();
		item.put("price", "4");
		UpdateService bulk = new UpdateService("b", manager, descr("<Class>o_item</Class><Bulk>true</Bulk>"
				+ "<Query class='o_item'><AttributeCondition id='b.name' attribute='o_item_name'/></Query>"));
		String photo = "src/test/resources/app/model.xml";
		// The single entity bean sets price 4 on both passes, and the name array selects notebook
		// and then pencil through the query condition. The photo and name arrays pair up per pass,
		// so notebook gets one.xml and pencil gets two.xml.
		assertEquals("success", run(bulk, "b.entityBeans", new Object[] { item }, "b.name", new String[] { "notebook", "pencil" },
				"b.o_item_photo", new String[] { photo, photo }, "b.o_item_photo_name", new String[] { "one.xml", "two.xml" }).get("resultCode"));
		// The price concatenates as 4.00, with the column's scale of two.
		assertEquals(Arrays.asList((Object) "notebook 4.00 one.xml", "pencil 4.00 two.xml"), sql("select i.o_item_name || ' ' || i.o_item_price || ' ' || b.name"
				+ " from o_item i join rtx_blob b on b.ref = i.o_item_photo where i.o_item_name in ('notebook', 'pencil') order by 1"));
	}
}
