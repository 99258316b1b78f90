/*
 * Exports stored customers to JSON and imports JSON back, once through the class's XSD mapping and
 * once through an explicit list of attributes and child nodes. The customers come from
 * WsTestSupport.storeCustomers, and the results are checked by loading customers through
 * WsTestSupport. Imports report the keys of the customers they wrote, in document order. The two
 * tests show that the mode is accepted in upper or lower case.
 */
package com.cyderex.components.web.ws;

import static com.cyderex.components.web.ws.WsTestSupport.descr;
import static com.cyderex.components.web.ws.WsTestSupport.request;
import static org.junit.Assert.assertEquals;

import com.cyderex.components.web.ws.datasource.JSONImportExportService;
import com.cyderex.data.blob.Blob;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/** JSON export and import of stored customers, through the XSD mapping and with explicit attributes and nodes. */
public class JsonImportExportServiceTest {

	@Test
	public void exportsAndImportsThroughTheXsdMapping() throws Exception {
		RTXManager manager = WsTestSupport.manager();
		// keys[0] is Ann's key, which the assertions below rely on.
		Object[] keys = WsTestSupport.storeCustomers(manager);
		// One key in the request gives jsonDocument as an array holding one node per customer.
		DefaultOperationBean exported = (DefaultOperationBean) new JSONImportExportService("jo", manager,
				descr("<Operation><Mode>EXPORT</Mode><Class>w_cust</Class></Operation>")).execute(request(manager,
				"jo.w_cust_oid", keys[0].toString()));
		JsonNode ann = (JsonNode) ((Object[]) exported.get("jsonDocument"))[0];
		assertEquals("Ann", ann.get("name").asText());
		assertEquals("Y", ann.get("vip").asText());
		// Through the XSD mapping the credit is written as a number.
		assertEquals(12.5, ann.get("credit").asDouble(), 0);
		assertEquals("Rome", ann.get("address").get(0).get("city").asText());
		assertEquals("en", ann.get("lang").asText()); // a schema attribute

		// one document holding an array: each element becomes a customer of its own
		DefaultOperationBean imported = (DefaultOperationBean) new JSONImportExportService("ji", manager,
				descr("<Operation><Mode>import</Mode><Class>w_cust</Class></Operation>")).execute(request(manager,
				"ji.jsonDocument", "[{\"name\":\"Dan\",\"address\":[{\"city\":\"Lima\"}]},{\"name\":\"Eve\"}]"));
		// The import reports one new key per array element, in array order.
		assertEquals("success", imported.getResultCode());
		Object[] newKeys = (Object[]) imported.get("w_cust_oid");
		assertEquals(2, newKeys.length);
		assertEquals("Dan", WsTestSupport.loadCustomer(manager, newKeys[0]).get("name"));
		// The nested address array becomes one stored address of Dan.
		assertEquals(1, ((List<?>) WsTestSupport.loadCustomer(manager, newKeys[0]).get("addresses")).size());
		assertEquals("Eve", WsTestSupport.loadCustomer(manager, newKeys[1]).get("name"));
	}

	@Test
	public void exportsAndImportsExplicitAttributesAndNodes() throws Exception {
		RTXManager manager = WsTestSupport.manager();
		Object[] keys = WsTestSupport.storeCustomers(manager);
		// The same configuration serves both export and import, and it closes the Operation
		// element opened in front of it. The key attribute w_cust_name is what lets an imported
		// customer match a stored one.
		String config = "<Class>w_cust</Class><Attributes>w_cust_name w_cust_photo w_cust_credit</Attributes>"
				+ "<KeyAttributes>w_cust_name</KeyAttributes>"
				+ "<Node name='addresses' dataBinding='w_addr' role='w_cust2addr' attributes='w_addr_city'/></Operation>";
		// Two keys give jsonDocument as a single JSON array instead of an Object array.
		DefaultOperationBean exported = (DefaultOperationBean) new JSONImportExportService("je", manager,
				descr("<Operation><Mode>export</Mode>" + config)).execute(request(manager, "je.w_cust_oid",
				new Object[] { keys[0], keys[1] }));
		JsonNode all = (JsonNode) exported.get("jsonDocument");
		// The order of the exported customers is not relied on, so Ann is found by name.
		JsonNode ann = "Ann".equals(all.get(0).get("name").asText()) ? all.get(0) : all.get(1);
		// The photo blob is written as encoded text.
		assertEquals("aGVsbG8=", ann.get("photo").asText());
		assertEquals("Rome", ann.get("addresses").get(0).get("city").asText());
		assertEquals("12.50", ann.get("credit").asText()); // the decimal as stored
		// Only the three listed attributes and the addresses node are present.
		assertEquals(4, ann.size());

		// Ann is found by her name and updated; Finn is new, with a new address
		DefaultOperationBean imported = (DefaultOperationBean) new JSONImportExportService("jm", manager,
				descr("<Operation><Mode>import</Mode>" + config)).execute(request(manager, "jm.jsonDocument", new String[] {
				"{\"name\":\"Ann\",\"photo\":\"Ynll\"}", "{\"name\":\"Finn\",\"addresses\":[{\"city\":\"Oslo\"}]}" }));
		assertEquals("success", imported.getResultCode());
		Object[] importedKeys = (Object[]) imported.get("w_cust_oid");
		// Ann keeps the key she already had, so the import updated her instead of adding a new
		// customer.
		assertEquals(keys[0], importedKeys[0]);
		Blob photo = (Blob) WsTestSupport.loadCustomer(manager, keys[0]).get("photo");
		// The photo text from the import replaced the stored blob.
		assertEquals("bye", new String(IOUtils.toByteArray(photo.getInputStream()), "UTF-8"));
		Map<?, ?> finn = WsTestSupport.loadCustomer(manager, importedKeys[1]);
		assertEquals("Finn", finn.get("name"));
		assertEquals("Oslo", ((Map<?, ?>) ((List<?>) finn.get("addresses")).get(0)).get("city"));
	}
}
