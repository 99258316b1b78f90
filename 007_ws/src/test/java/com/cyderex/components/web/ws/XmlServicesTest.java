/*
 * Exercises AdapterService, which runs xslt/w_order.xsl over one or two input documents and
 * exposes the summary it produces. It also exercises GetXMLService, which loads a document from an
 * HTTP URL, an app-folder resource, a blob or a text parameter and evaluates named XPath
 * expressions on it. Each service takes an id, the manager and a descriptor, and reads its inputs
 * from request keys prefixed with that id.
 */
package com.cyderex.components.web.ws;

import static com.cyderex.components.web.ws.WsTestSupport.descr;
import static com.cyderex.components.web.ws.WsTestSupport.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyderex.components.web.ws.beans.AdapterBean;
import com.cyderex.components.web.ws.beans.XMLDocumentBean;
import com.cyderex.data.blob.ByteArrayBlob;
import com.cyderex.rtx.RTXManager;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** AdapterService (XSLT over one and several documents) and GetXMLService (URL, resource, blob, text). */
public class XmlServicesTest {

	/**
	 * Two orders with line quantities 2 and 3, then 7, so a summary over the whole document totals
	 * 12.
	 */
	private static final String ORDERS = "<orders><order id='o1'><line qty='2'/><line qty='3'/></order>"
			+ "<order id='o2'><line qty='7'/></order></orders>";

	@Test
	public void adapterTransformsOneAndSeveralDocuments() throws Exception {
		RTXManager manager = WsTestSupport.manager();
		AdapterService single = new AdapterService("ad", manager, descr("<Operation><Transformer>xslt/w_order.xsl</Transformer>"
				+ "<InputParameters><InputParameter>currency</InputParameter></InputParameters></Operation>"));
		// currency is listed under InputParameters, so the ad.currency value USD shows up in the
		// summary.
		AdapterBean bean = (AdapterBean) single.execute(request(manager, "ad.inputDocument", DocumentHelper.parseText(ORDERS),
				"ad.currency", "USD"));
		Element summary = ((Document) bean.get("xmlDocument")).getRootElement();
		assertEquals("USD", summary.attributeValue("currency"));
		assertEquals("12", summary.attributeValue("total"));
		// Besides the document, the bean's map holds each summary value as a one-element array.
		assertArrayEquals(new Object[] { "12" }, (Object[]) bean.getMap().get("total"));

		// the second order alone (an element inside its document) plus a whole document
		Element secondOrder = (Element) DocumentHelper.parseText(ORDERS).selectSingleNode("//order[@id='o2']");
		AdapterService several = new AdapterService("ad2", manager, descr("<Operation><InputDocCount>2</InputDocCount>"
				+ "<Transformer>xslt/w_order.xsl</Transformer></Operation>"));
		bean = (AdapterBean) several.execute(request(manager, "ad2.inputDocument1", secondOrder, "ad2.inputDocument2",
				DocumentHelper.parseText("<order id='o3'><line qty='1'/></order>")));
		assertEquals("success", bean.getResultCode());
		summary = ((Document) bean.get("xmlDocument")).getRootElement();
		// No currency input is given this time, and the summary reports EUR.
		assertEquals("EUR", summary.attributeValue("currency"));
		assertEquals("2", summary.attributeValue("lines"));
		assertEquals("8", summary.attributeValue("total"));
	}

	@Test
	public void getXmlLoadsFromUrlResourceBlobAndText() throws Exception {
		RTXManager manager = WsTestSupport.manager();
		// The same file the STATIC source reads as docs/w_catalog.xml, so the URL, resource and
		// blob cases share one set of expectations.
		final byte[] catalog = Files.readAllBytes(Paths.get("src/test/resources/w_app/docs/w_catalog.xml"));
		// Port 0 takes a free port on the loopback address, so runs never depend on a fixed port
		// being available.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/catalog", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				exchange.sendResponseHeaders(200, catalog.length);
				OutputStream out = exchange.getResponseBody();
				out.write(catalog);
				out.close();
			}
		});
		server.start();
		try {
			// array returns every match (two titles), boolean tells whether any unavailable book
			// exists, and the untyped expression gives the first title's text.
			String xpaths = "<XPath id='titles' name='titles' resultType='array'>//title</XPath>"
					+ "<XPath id='sold' name='sold' resultType='boolean'>//book[@available='false']</XPath>"
					+ "<XPath id='first' name='first'>//book[1]/title</XPath>";
			String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
			String url = base + "catalog";
			XMLDocumentBean fromUrl = (XMLDocumentBean) new GetXMLService("gx", manager,
					descr("<View><Document sourceType='dynamic' url='" + base + "'/>" + xpaths + "</View>")).execute(request(manager, "gx.url", url));
			assertEquals("success", fromUrl.getResultCode());
			assertEquals(2, ((Object[]) fromUrl.get("titles")).length);
			assertEquals(Boolean.TRUE, fromUrl.get("sold"));
			assertEquals("Dune", fromUrl.get("first"));
			assertEquals(1, fromUrl.getDataSize());
			// The same request URL, under a descriptor whose url is base plus books/, must end
			// with result code error.
			assertEquals("error", ((XMLDocumentBean) new GetXMLService("gx", manager, descr("<View><Document sourceType='dynamic' url='"
					+ base + "books/'/></View>")).execute(request(manager, "gx.url", url))).getResultCode());

			XMLDocumentBean fromResource = (XMLDocumentBean) new GetXMLService("gs", manager,
					descr("<View><Document sourceType='STATIC' url='docs/w_catalog.xml'/>" + xpaths + "</View>"))
					.execute(request(manager));
			assertEquals("Dune", fromResource.get("first"));

			XMLDocumentBean fromBlob = (XMLDocumentBean) new GetXMLService("gb", manager,
					descr("<View><Document sourceType='blob'/>" + xpaths + "</View>"))
					.execute(request(manager, "gb.blob", new ByteArrayBlob("catalog.xml", catalog)));
			assertEquals(Boolean.TRUE, fromBlob.get("sold"));

			XMLDocumentBean fromText = (XMLDocumentBean) new GetXMLService("gt", manager,
					descr("<View><Document sourceType='text'/>" + xpaths + "</View>"))
					.execute(request(manager, "gt.text", "<catalog><book available='true'><title>Ulysses</title></book></catalog>"));
			assertEquals("Ulysses", fromText.get("first"));
			assertEquals(Boolean.FALSE, fromText.get("sold"));
		} finally {
			// Runs even after a failed assertion, so the server never outlives the test.
			server.stop(0);
		}
	}
}
