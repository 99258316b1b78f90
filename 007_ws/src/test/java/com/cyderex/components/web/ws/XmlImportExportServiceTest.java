/*
 * Exports the two customers that storeCustomers has just reset and checks how each property
 * appears in the resulting documents. It then imports two documents through a second service.
 * Finally, it reads the rows back with loadCustomer to confirm both the update and the new row.
 */
package com.cyderex.components.web.ws;

import static com.cyderex.components.web.ws.WsTestSupport.descr;
import static com.cyderex.components.web.ws.WsTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyderex.components.web.ws.datasource.XMLImportExportService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultOperationBean;

import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/** XML export of stored customers through their XSD mapping, and import into an existing and a new row. */
public class XmlImportExportServiceTest {

	@Test
	public void exportsRowsAndImportsDocumentsBack() throws Exception {
		RTXManager manager = WsTestSupport.manager();
		Object[] keys = WsTestSupport.storeCustomers(manager);

		XMLImportExportService export = new XMLImportExportService("xo", manager,
				descr("<Operation><Mode>export</Mode><Class>w_cust</Class><ValidateDocuments>true</ValidateDocuments></Operation>"));
		// Request keys carry the service id as prefix; both oids go in as strings, Bob's first, to
		// select the rows to export.
		DefaultOperationBean exported = (DefaultOperationBean) export.execute(request(manager, "xo.w_cust_oid",
				new String[] { keys[1].toString(), keys[0].toString() }));
		assertEquals("success", exported.getResultCode());
		Object[] docs = (Object[]) exported.get("xmlDocument");
		assertEquals(2, docs.length);
		// BeanComparator orders the keys as text, so find Ann by name
		int annIndex = "Ann".equals(((Document) docs[0]).getRootElement().elementText("name")) ? 0 : 1;
		Element ann = ((Document) docs[annIndex]).getRootElement();
		assertEquals("customer", ann.getName());
		assertEquals("urn:w:shop", ann.getNamespaceURI());
		assertEquals("Ann", ann.elementText("name"));
		// Booleans export as Y/N, the date as yyyy-MM-dd, and the credit keeps its two decimals.
		assertEquals("Y", ann.elementText("vip"));
		assertEquals("2020-01-02", ann.elementText("since"));
		assertEquals("12.50", ann.elementText("credit"));
		assertEquals("aGVsbG8=", ann.elementText("photo"));
		// The w_cust2addr role is rendered as a nested address element holding the address's city.
		assertEquals("Rome", ann.element("address").elementText("city"));
		assertEquals("en", ann.attributeValue("lang")); // a schema attribute
		assertEquals("N", ((Document) docs[1 - annIndex]).getRootElement().elementText("vip"));

		// document 1 updates Ann (the key given), document 2 creates a customer with two addresses
		Document update = DocumentHelper.parseText("<customer xmlns='urn:w:shop' lang='it'><name>Anna</name><vip>N</vip>"
				+ "<note>$$NULL$$</note></customer>");
		Document create = DocumentHelper.parseText("<customer xmlns='urn:w:shop'><name>Cleo</name><credit>3.25</credit>"
				+ "<address><city>Oslo</city></address><address><city>Bern</city></address></customer>");
		XMLImportExportService imp = new XMLImportExportService("xi", manager,
				descr("<Operation><Mode>import</Mode><Class>w_cust</Class></Operation>"));
		DefaultOperationBean imported = (DefaultOperationBean) imp.execute(request(manager, "xi.xmlDocument",
				new Object[] { update, create }, "xi.w_cust_oid", keys[0].toString()));
		assertEquals("success", imported.getResultCode());
		// One key per imported document, in order: Ann's existing key, then the new row's key used
		// below.
		Object[] importedKeys = (Object[]) imported.get("w_cust_oid");
		assertEquals(keys[0], importedKeys[0]);

		Map<?, ?> anna = WsTestSupport.loadCustomer(manager, keys[0]);
		assertEquals("Anna", anna.get("name"));
		// The imported N is stored as Boolean.FALSE, the reverse of the Y/N export above.
		assertEquals(Boolean.FALSE, anna.get("vip"));
		// The $$NULL$$ text in note clears the stored value instead of being stored as text.
		assertNull(anna.get("note"));
		// The lang XML attribute maps to the lang property, as it did on export.
		assertEquals("it", anna.get("lang"));
		Map<?, ?> cleo = WsTestSupport.loadCustomer(manager, importedKeys[1]);
		assertEquals("Cleo", cleo.get("name"));
		// compareTo ignores scale, so 3.25 matches whatever scale the store returns, for example
		// 3.250.
		assertEquals(0, new java.math.BigDecimal("3.25").compareTo((java.math.BigDecimal) cleo.get("credit")));
		// Both address elements of the created document become entries of the addresses role.
		assertEquals(2, ((List<?>) cleo.get("addresses")).size());
	}
}
