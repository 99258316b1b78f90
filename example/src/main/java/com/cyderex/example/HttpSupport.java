package com.cyderex.example;

import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.web.mvc.ws.PortServiceExecutor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import org.dom4j.Element;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The HTTP side of a request of the runner: an &lt;Http method=".." contentType=".." body="file"
 * uri=".."&gt; element (with &lt;Header name value/&gt; and &lt;QueryParam name value/&gt; children) becomes
 * a servlet request under request key HTTP_SERVLET_REQUEST, with a servlet response under
 * HTTP_SERVLET_RESPONSE that is printed after the components ran. As the host's web-service port,
 * it binds a port service executor to the request, gives the query parameters to the first
 * component (the Solicit) as "&lt;id&gt;.&lt;name&gt;", and writes the executor's response at the end.
 * A run file that names ${echo.url} gets a loopback echo server (see {@link #withEchoServer}).
 */
final class HttpSupport {

	static void prepare(Element http, NavigationContext context) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(http.attributeValue("method", "GET"),
				http.attributeValue("uri", "/"));
		if (http.attributeValue("contentType") != null) {
			request.setContentType(http.attributeValue("contentType"));
		}
		for (Object o : http.elements("Header")) {
			Element h = (Element) o;
			request.addHeader(h.attributeValue("name"), h.attributeValue("value"));
		}
		for (Object o : http.elements("QueryParam")) {
			Element q = (Element) o;
			request.addParameter(q.attributeValue("name"), q.attributeValue("value"));
		}
		String body = http.attributeValue("body");
		if (body != null) {
			File base = context.getManager().getAppFolder();
			request.setContent(Files.readAllBytes(new File(base, body).toPath()));
		}
		Element first = http.getParent().element("Component");
		for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
			if (first != null) {
				context.set(first.attributeValue("id") + "." + e.getKey(), e.getValue().length == 1 ? e.getValue()[0] : e.getValue(), Scope.REQUEST);
			}
		}
		PortServiceExecutor.bind(context, request, new MockHttpServletResponse());
	}

	static void print(NavigationContext context, PrintStream out) throws Exception {
		PortServiceExecutor.KEY.get(context).writeResponse();
		MockHttpServletResponse response = (MockHttpServletResponse) context.get("HTTP_SERVLET_RESPONSE", Scope.REQUEST);
		out.println("-- HTTP response " + response.getStatus() + " " + response.getContentType());
		for (String name : response.getHeaderNames()) {
			out.println("  header " + name + ": " + response.getHeaderValues(name));
		}
		out.println(response.getContentAsString());
	}

	/**
	 * The run file's text; when it names ${echo.url}, a loopback HTTP server is started and its URL
	 * put there (and in the system property echo.url, which WADL files may name). The server sends
	 * back the request body with its content type, else the query parameters as a JSON object (or
	 * XML &lt;echo&gt; when XML is accepted or the path ends in .xml), with X-Echo-Method ("METHOD uri") and X-Echo-&lt;name&gt; for
	 * each X- request header.
	 */
	static StringReader withEchoServer(File runFile) throws IOException {
		String text = new String(Files.readAllBytes(runFile.toPath()), StandardCharsets.UTF_8);
		if (text.contains("${echo.url}")) {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					echo(ex);
				}
			});
			server.start();
			System.setProperty("echo.url", "http://localhost:" + server.getAddress().getPort());
			text = text.replace("${echo.url}", System.getProperty("echo.url"));
		}
		return new StringReader(text);
	}

	private static void echo(HttpExchange ex) throws IOException {
		byte[] body = IOUtils.toByteArray(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (body.length == 0) {
			boolean xml = StringUtils.contains(ex.getRequestHeaders().getFirst("Accept"), "xml")
					|| ex.getRequestURI().getPath().endsWith(".xml");
			StringBuilder sb = new StringBuilder(xml ? "<echo>" : "{");
			for (String pair : StringUtils.split(StringUtils.defaultString(ex.getRequestURI().getRawQuery()), '&')) {
				String name = URLDecoder.decode(StringUtils.substringBefore(pair, "="), "UTF-8");
				String value = URLDecoder.decode(StringUtils.substringAfter(pair, "="), "UTF-8");
				sb.append(xml ? "<" + name + ">" + StringEscapeUtils.escapeXml(value) + "</" + name + ">"
						: (sb.length() > 1 ? "," : "") + "\"" + StringEscapeUtils.escapeJava(name) + "\":\"" + StringEscapeUtils.escapeJava(value) + "\"");
			}
			body = sb.append(xml ? "</echo>" : "}").toString().getBytes(StandardCharsets.UTF_8);
			type = xml ? "application/xml" : "application/json";
		}
		ex.getResponseHeaders().add("Content-Type", type == null ? "application/octet-stream" : type);
		ex.getResponseHeaders().add("X-Echo-Method", ex.getRequestMethod() + " " + ex.getRequestURI());
		for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
			if (h.getKey().toLowerCase().startsWith("x-")) {
				ex.getResponseHeaders().add("X-Echo-" + h.getKey().substring(2), h.getValue().get(0));
			}
		}
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
