package com.cyderex.example;

import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.dom4j.Element;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The HTTP side of a request of the runner: an &lt;Http method=".." contentType=".." body="file"
 * uri=".."&gt; element (with &lt;Header name value/&gt; and &lt;QueryParam name value/&gt; children) becomes
 * a servlet request under request key HTTP_SERVLET_REQUEST, with a servlet response under
 * HTTP_SERVLET_RESPONSE that is printed after the components ran.
 */
final class HttpSupport {

	private HttpSupport() {
	}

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
		context.set("HTTP_SERVLET_REQUEST", request, Scope.REQUEST);
		context.set("HTTP_SERVLET_RESPONSE", new MockHttpServletResponse(), Scope.REQUEST);
	}

	static void print(NavigationContext context, PrintStream out) throws Exception {
		MockHttpServletResponse response = (MockHttpServletResponse) context.get("HTTP_SERVLET_RESPONSE", Scope.REQUEST);
		out.println("-- HTTP response " + response.getStatus() + " " + response.getContentType());
		for (String name : response.getHeaderNames()) {
			out.println("  header " + name + ": " + response.getHeaderValues(name));
		}
		out.println(response.getContentAsString());
	}
}
