/*
 * Exercises the create service on the item class, once for a single object and once in bulk mode.
 * Parameter names are the service id followed by an attribute or a role path, so
 * c.o_item2cat.o_cat_oid links the new item to category 2. Results are checked in the returned
 * bean and, by SQL, in the stored rows, including the blob table for the photo.
 */
package com.cyderex.components.web.operation.datasource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyderex.rtx.beans.DefaultOperationBean;

import java.util.Arrays;

import org.junit.Test;

public class CreateServiceTest extends DataTestSupport {

	@Test
	public void createsOneWithBlobAndRoleThenTwoInBulk() throws Exception {
		CreateService single = new CreateService("c", manager, descr("<Class>o_item</Class>"));
		// The photo parameter is a file path whose content is stored as a blob, and the separate
		// _name parameter gives the blob's stored name, which is checked below as ruler.xml.
		DefaultOperationBean bean = run(single, "c.o_item_name", "ruler", "c.o_item_price", "1.5",
				"c.o_item_photo", "src/test/resources/app/model.xml", "c.o_item_photo_name", "ruler.xml", "c.o_item2cat.o_cat_oid", "2");
		assertEquals("success", bean.get("resultCode"));
		// The new object's key comes back as the first element of o_item_oidArray and is used to
		// find the stored row.
		Object oid = ((Object[]) bean.get("o_item_oidArray"))[0];
		assertArrayEquals(new Object[] { "ruler", 2, "ruler.xml" }, (Object[]) (sql(
				"select i.o_item_name, i.o_item2cat, b.name from o_item i join rtx_blob b on b.ref = i.o_item_photo where i.o_item_oid = ?", oid).get(0)));

		CreateService bulk = new CreateService("b", manager, descr("<Class>o_item</Class><Bulk>true</Bulk>"));
		// The name array yields two objects, and the single price string applies to both, as the
		// query on price 2 shows.
		bean = run(bulk, "b.o_item_name", new String[] { "cup", "mug" }, "b.o_item_price", "2",
				"b.o_item2tag.o_tag_oid", new String[] { "10", "12" });
		assertArrayEquals(new Object[] { "cup", "mug" }, (Object[]) bean.get("o_item_nameArray"));
		assertEquals(Arrays.asList((Object) "cup", "mug"), sql("select o_item_name from o_item where o_item_price = 2 order by 1"));
		// each array gives one element per pass: the second object gets the second tag
		assertEquals(Arrays.asList((Object) 12), sql("select t.o_item2tag from o_item_tag t join o_item i on i.o_item_oid = t.o_tag2item"
				+ " where i.o_item_name = 'mug' order by 1"));
	}

	@Test
	public void bulkRepeatsASingleEntityBeanOnEveryPass() throws Exception {
		java.util.Map<String, Object> bean = new java.util.HashMap<String, Object>();
		bean.put("name", "copy");
		CreateService bulk = new CreateService("b", manager, descr("<Class>o_item</Class><Bulk>true</Bulk>"));
		// The entity bean's map supplies the name under the key name, while the price array varies
		// per pass.
		assertEquals("success", run(bulk, "b.entityBeans", new Object[] { bean }, "b.o_item_price", new String[] { "7", "8" }).get("resultCode"));
		// The one entity bean is reused on both passes, giving two rows named copy, with prices 7
		// and 8.
		assertEquals(Arrays.asList((Object) "7.00", "8.00"), sql("select cast(o_item_price as varchar) from o_item where o_item_name = 'copy' order by 1"));
	}
}
