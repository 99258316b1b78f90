/*
 * Drives the web-service services against mock HTTP exchanges built through the http helper. A
 * solicit service reads REST and SOAP requests into a parameter map. A response service and an
 * error response service write JSON and SOAP replies, and a RESTful client service calls an echo
 * HTTP server on the loopback interface. PortServiceExecutor.bind ties each navigation context to
 * its mock request and response. Services only queue their output, and it reaches the mock
 * response when the test fetches the executor with PortServiceExecutor.KEY and calls
 * writeResponse. Service parameters are read from the navigation map under their configured ids,
 * often prefixed with the service id.
 */
package com.cyderex.components.web.ws;

import static com.cyderex.components.web.ws.WsTestSupport.descr;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.components.web.ws.beans.RequestResponseBean;
import com.cyderex.components.web.ws.beans.SolicitBean;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.ByteArrayBlob;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.web.mvc.ws.PortServiceExecutor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class WebServiceTest {

	/**
	 * The manager loads the services' configuration and the h_order and h_receipt schemas from the
	 * h-ws directory.
	 */
	private final RTXManager manager = new RTXManager(new File("src/test/resources/h-ws"));

	/** A request context holding an HTTP request, as the host's web-service port builds it. */
	private NavigationContext http(MockHttpServletResponse response, String method, String uri, String type, String body,
			Map<String, Object> params, String... headers) throws Exception {
		// headers holds name/value pairs read two at a time, and a null body leaves the request
		// without content.
		MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
		request.setContentType(type);
		if (body != null) {
			request.setContent(body.getBytes(StandardCharsets.UTF_8));
		}
		for (int i = 0; i < headers.length; i += 2) {
			request.addHeader(headers[i], headers[i + 1]);
		}
		NavigationContext ctx = new DefaultNavigationContext(manager, params, new ScopedContext());
		// After this bind the services can read the HTTP request, and writeResponse can fill the
		// response.
		PortServiceExecutor.bind(ctx, request, response);
		return ctx;
	}

	/**
	 * The %s is filled with the body element by String.format.
	 */
	private static final String SOAP = "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body>%s</soap:Body></soap:Envelope>";

	@Test
	public void solicitReadsRestAndSoapRequests() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// The query-string parameter "city" is read from the navigation map under the
		// service-prefixed key "sol.city".
		params.put("sol.city", "7");
		NavigationContext ctx = http(new MockHttpServletResponse(), "POST", "/rest/orders", "application/json",
				"{\"amount\": 12.50, \"note\": \"fast\"}", params, "X-Client", "junit");
		SolicitService solicit = new SolicitService("sol", manager, descr("<Solicit><Operation name='placeOrder' nsURI='' requestMethod='POST' contentType='application/json'/>"
				+ "<Headers><Header id='client' name='X-Client'/></Headers><QueryStringParameters><Parameter id='cityId' name='city' type='int'/></QueryStringParameters>"
				+ "<BodyParameters><Parameter id='amount' name='amount' type='decimal'/><Parameter id='note' name='note'/></BodyParameters></Solicit>"));
		Map<Object, Object> map = ((SolicitBean) solicit.execute(ctx)).getParameterMap();
		// BigDecimal.equals compares scale, so matching "12.5" and not "12.50" shows that the
		// parsed amount has scale 1.
		assertEquals(new BigDecimal("12.5"), map.get("amount"));
		assertEquals("fast", map.get("note"));
		// The int-typed parameter arrives as a number, 7, not as the text "7".
		assertEquals(7, ((Number) map.get("cityId")).intValue());
		assertEquals("junit", map.get("client"));

		ctx = http(new MockHttpServletResponse(), "POST", "/soap/doc", "text/xml", String.format(SOAP,
				"<s:order xmlns:s='urn:shop'><customer>Ann</customer><item><sku>a</sku><qty>1</qty></item><item><sku>b</sku><qty>2</qty></item></s:order>"),
				new HashMap<String, Object>(), "SOAPAction", "placeOrder");
		solicit = new SolicitService("sol", manager, descr("<Solicit><Operation name='placeOrder' nsURI='urn:shop' requestMethod='POST'/>"
				+ "<BodyParameters><Parameter id='order' name='order' namespace='urn:shop' type='anyType' xsd='h_order'/></BodyParameters></Solicit>"));
		SolicitBean bean = (SolicitBean) solicit.execute(ctx);
		map = bean.getParameterMap();
		assertEquals("success", bean.getResultCode());
		// The anyType order with the h_order schema arrives as a Document and is also flattened
		// into entries of its own.
		assertTrue(map.get("order") instanceof Document);
		assertEquals("Ann", map.get("order_customer"));
		// Fields below the root are keyed with "_" after the parameter id; the repeated item's sku
		// is keyed "order_item.sku" and holds an array of both values.
		assertArrayEquals(new Object[] { "a", "b" }, (Object[]) map.get("order_item.sku"));
	}

	@Test
	public void responseWritesJsonAndSoapReplies() throws Exception {
		// The parameters use the ids from the config directly, with no service prefix.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", "42");
		params.put("tags", new String[] { "x", "y" });
		params.put("loc", "/orders/42");
		params.put("none", new String[0]);
		MockHttpServletResponse http = new MockHttpServletResponse();
		NavigationContext ctx = http(http, "GET", "/rest/orders/42", null, null, params);
		ResponseService response = new ResponseService("resp", manager, descr("<Response><Response name='orderResult' nsUri=''/>"
				+ "<StatusCode>201</StatusCode><ContentType>application/json</ContentType><Headers><Header id='loc' name='Location'/></Headers>"
				+ "<BodyParameters><Parameter id='id' name='id' type='int'/><Parameter id='tags' name='tags' maxOccurs='unbounded'/>"
				+ "<Parameter id='none' name='none' maxOccurs='unbounded'/>"
				+ "<Parameter id='order' name='order' namespace='urn:shop' type='anyType' xsd='h_order' maxOccurs='unbounded'/></BodyParameters></Response>"));
		// execute only prepares the reply; writeResponse then writes the status, the headers and
		// the body.
		response.execute(ctx);
		PortServiceExecutor.KEY.get(ctx).writeResponse();
		assertEquals(201, http.getStatus());
		assertEquals("/orders/42", http.getHeader("Location"));
		// The int-typed id becomes the number 42. The empty array and the absent order both come
		// out as [], since both are declared unbounded.
		assertEquals("{\"id\":42,\"tags\":[\"x\",\"y\"],\"none\":[],\"order\":[]}", http.getContentAsString());

		// a binary node given as a byte array
		params.put("rc.name", "r1");
		params.put("rc.data", "hi".getBytes(StandardCharsets.UTF_8));
		http = new MockHttpServletResponse();
		ctx = http(http, "GET", "/rest/receipts/1", null, null, params);
		new ResponseService("resp", manager, descr("<Response><Response name='receiptResult' nsUri=''/><StatusCode>200</StatusCode>"
				+ "<ContentType>application/json</ContentType><BodyParameters>"
				+ "<Parameter id='rc' name='receipt' namespace='urn:shop' type='anyType' xsd='h_receipt'/></BodyParameters></Response>")).execute(ctx);
		PortServiceExecutor.KEY.get(ctx).writeResponse();
		// The byte array is written as a Base64 string.
		assertEquals("{\"name\":\"r1\",\"data\":\"aGk=\"}", http.getContentAsString());

		params.put("total", "9.5");
		http = new MockHttpServletResponse();
		// An RPC-style SOAP request for getTotal.
		ctx = http(http, "POST", "/soap/rpc", "text/xml", String.format(SOAP, "<m:getTotal xmlns:m='urn:shop'/>"), params, "SOAPAction", "getTotal");
		response = new ResponseService("resp", manager, descr("<Response><Response name='getTotalResponse' nsUri=''/>"
				+ "<StatusCode>200</StatusCode><ContentType>application/xml</ContentType>"
				+ "<BodyParameters><Parameter id='total' name='total' type='decimal'/></BodyParameters></Response>"));
		response.execute(ctx);
		PortServiceExecutor.KEY.get(ctx).writeResponse();
		// The config gives nsUri='', yet the reply element carries the m prefix and the urn:shop
		// namespace of the request's body element.
		assertTrue(http.getContentAsString(), http.getContentAsString().contains(
				"<soap:Body><m:getTotalResponse xmlns:m=\"urn:shop\"><total>9.5</total></m:getTotalResponse></soap:Body>"));
	}

	@Test
	public void errorResponseWritesFaults() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("err.faultMessage", "Order not found");
		MockHttpServletResponse http = new MockHttpServletResponse();
		NavigationContext ctx = http(http, "POST", "/soap/rpc", "text/xml", String.format(SOAP, "<m:getTotal xmlns:m='urn:shop'/>"), params, "SOAPAction", "x");
		// With no body parameters, the SOAP fault is built from err.faultMessage alone.
		new ErrorResponseService("err", manager, descr("<Error><StatusCode>500</StatusCode><ContentType>application/xml</ContentType></Error>")).execute(ctx);
		PortServiceExecutor.KEY.get(ctx).writeResponse();
		assertEquals(500, http.getStatus());
		// The fault code is soap:Server with a 500 status.
		assertTrue(http.getContentAsString(), http.getContentAsString().contains("<faultcode>soap:Server</faultcode><faultstring>Order not found</faultstring>"));

		params.put("code", "E42");
		http = new MockHttpServletResponse();
		// err.faultMessage is still in params, so the JSON error below uses it as the cause.
		ctx = http(http, "GET", "/rest/orders/9", null, null, params);
		new ErrorResponseService("err", manager, descr("<Error><StatusCode>404</StatusCode><ContentType>application/json</ContentType>"
				+ "<BodyParameters><Parameter id='code' name='code'/></BodyParameters></Error>")).execute(ctx);
		PortServiceExecutor.KEY.get(ctx).writeResponse();
		assertEquals(404, http.getStatus());
		// The body parameters go under "detail", with each value written as an array.
		assertEquals("{\"cause\":\"Order not found\",\"detail\":{\"code\":[\"E42\"]}}", http.getContentAsString());
	}

	@Test
	public void restFulCallsAServer() throws Exception {
		// Port 0 takes a free port on the loopback interface. The handler echoes the body and its
		// content type, and adds X-Echo-Method, which carries the method, the URI and the X-Client
		// header.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				byte[] body = IOUtils.toByteArray(ex.getRequestBody());
				ex.getResponseHeaders().add("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
				ex.getResponseHeaders().add("X-Echo-Method", ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Client"));
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort();
		// The port changes from run to run, so the server's URL is published in the system
		// property h.echo.url as well as in the inline endpoints.
		System.setProperty("h.echo.url", url);
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("rf.customer", "Ann");
			params.put("rf.qty", "3");
			RestFulRequestResponseService rest = new RestFulRequestResponseService("rf", manager, descr("<RestFul><Endpoint>" + url + "/echo</Endpoint>"
					+ "<RequestContentType>application/xml</RequestContentType><RequestMethod>POST</RequestMethod><ResponseContentType>application/xml</ResponseContentType>"
					+ "<QueryStringParameters/><RequestBodyParameters><Parameter id='rf.customer' name='customer'/><Parameter id='rf.qty' name='qty' type='int'/></RequestBodyParameters>"
					+ "<ResponseBodyParameters><Parameter id='customer' name='customer'/><Parameter id='qty' name='qty' type='int'/></ResponseBodyParameters></RestFul>"));
			RequestResponseBean bean = (RequestResponseBean) rest.execute(new DefaultNavigationContext(manager, params, new ScopedContext()));
			assertEquals("success", bean.getResultCode());
			// With an XML reply, each response parameter comes back as an array, even when it has
			// a single value.
			assertArrayEquals(new Object[] { "Ann" }, (Object[]) bean.get("customer"));
			assertEquals(3, ((Number) ((Object[]) bean.get("qty"))[0]).intValue());

			// The rj body also uses rf.customer, which shows that parameter ids are plain map
			// keys, not tied to the service's own id.
			params.put("rj.tags", new String[] { "a", "b" });
			params.put("rj.none", new String[0]);
			// The query string in the endpoint includes an empty value, a bare name and a value
			// that contains "=".
			rest = new RestFulRequestResponseService("rj", manager, descr("<RestFul><Endpoint>" + url + "/echo?src=bar&amp;flag=&amp;on&amp;sig=a=b</Endpoint>"
					+ "<RequestContentType>application/json</RequestContentType><RequestMethod>POST</RequestMethod><ResponseContentType>application/json</ResponseContentType>"
					+ "<QueryStringParameters/><RequestBodyParameters><Parameter id='rf.customer' name='customer'/><Parameter id='rj.tags' name='tags' maxOccurs='unbounded'/>"
					+ "<Parameter id='rj.none' name='none' maxOccurs='unbounded'/></RequestBodyParameters>"
					+ "<ResponseBodyParameters><Parameter id='customer' name='customer'/><Parameter id='tags' name='tags'/><Parameter id='none' name='none'/></ResponseBodyParameters></RestFul>"));
			bean = (RequestResponseBean) rest.execute(new DefaultNavigationContext(manager, params, new ScopedContext()));
			// With a JSON reply, the single customer comes back as a plain value, not as a
			// one-element array.
			assertEquals("Ann", bean.get("customer"));
			assertArrayEquals(new Object[] { "a", "b" }, (Object[]) bean.get("tags"));
			// An empty array sent out comes back as an empty array.
			assertArrayEquals(new Object[0], (Object[]) bean.get("none"));

			// a lone optional anyType parameter with no value, and an XML body of a document value
			rest = new RestFulRequestResponseService("ra", manager, descr("<RestFul><Endpoint>" + url + "/echo</Endpoint>"
					+ "<RequestContentType>application/json</RequestContentType><RequestMethod>POST</RequestMethod><ResponseContentType>application/json</ResponseContentType>"
					+ "<QueryStringParameters/><RequestBodyParameters><Parameter id='ra.order' name='order' type='anyType' minOccurs='0'/></RequestBodyParameters>"
					+ "<ResponseBodyParameters/></RestFul>"));
			// The echo returns the request body unchanged, so "{}" shows that the missing optional
			// parameter was left out of an empty JSON object. With no response parameters, the raw
			// reply is in "text".
			bean = (RequestResponseBean) rest.execute(new DefaultNavigationContext(manager, params, new ScopedContext()));
			assertEquals("{}", bean.get("text"));
			params.put("rd.order", DocumentHelper.parseText("<o><customer>Cid</customer></o>"));
			rest = new RestFulRequestResponseService("rd", manager, descr("<RestFul><Endpoint>" + url + "/echo</Endpoint>"
					+ "<RequestContentType>application/xml</RequestContentType><RequestMethod>POST</RequestMethod><ResponseContentType>application/xml</ResponseContentType>"
					+ "<QueryStringParameters/><RequestBodyParameters><Parameter id='rd.order' name='order'/></RequestBodyParameters><ResponseBodyParameters/></RestFul>"));
			bean = (RequestResponseBean) rest.execute(new DefaultNavigationContext(manager, params, new ScopedContext()));
			// The XML body is rooted at an element named after the service id, rd, and it wraps
			// the document under the parameter's name.
			assertTrue(String.valueOf(bean.get("text")), String.valueOf(bean.get("text")).contains("<rd><order><customer>Cid</customer></order></rd>"));

			// The keys are prefixed with the service id wadl and feed the placeOrder operation of
			// the shop provider, which gives the shop path value, the channel query value, the
			// X-Client header and the body items.
			params.put("wadl.shop", "s1");
			params.put("wadl.channel", "web");
			params.put("wadl.X-Client", "junit");
			params.put("wadl.customer", "Bob");
			params.put("wadl.item.sku", new String[] { "a", "b" });
			params.put("wadl.item.qty", new String[] { "1", "2" });
			rest = new RestFulRequestResponseService("wadl", manager, descr("<RestFul><WebServiceProvider>shop</WebServiceProvider>"
					+ "<WebServiceOperation>placeOrder</WebServiceOperation></RestFul>"));
			bean = (RequestResponseBean) rest.execute(new DefaultNavigationContext(manager, params, new ScopedContext()));
			assertEquals("success", bean.getResultCode());
			// The echo header shows that shop went into the path, channel into the query string
			// and X-Client into the request header.
			assertEquals("POST /shops/s1/orders?channel=web junit", bean.getMap().get("echoMethod"));
			assertEquals("Bob", bean.getMap().get("customer"));
			// The qty values are sent as the texts "1" and "2" and come back as ints.
			assertArrayEquals(new Object[] { 1, 2 }, (Object[]) bean.getMap().get("item.qty"));

			// A blob parameter for the sendReceipt operation.
			params.put("wo.blob", new ByteArrayBlob("r.bin", "receipt".getBytes(StandardCharsets.UTF_8)));
			rest = new RestFulRequestResponseService("wo", manager, descr("<RestFul><WebServiceProvider>shop</WebServiceProvider>"
					+ "<WebServiceOperation>sendReceipt</WebServiceOperation></RestFul>"));
			bean = (RequestResponseBean) rest.execute(new DefaultNavigationContext(manager, params, new ScopedContext()));
			assertEquals("success", bean.getResultCode());
			// The echoed blob comes back as the first element of the "blobs" array, with the same
			// content.
			assertEquals("receipt", IOUtils.toString(((Blob) ((Object[]) bean.get("blobs"))[0]).getInputStream(), "UTF-8"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
