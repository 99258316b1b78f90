// Stand-in for the platform's validation step (host side), as the example runner calls it.
package com.cyderex.rtx.validation;

import com.cyderex.data.blob.Blob;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ObjectValidator;
import com.cyderex.data.validation.ValidationError;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.datasource.ContextAwarePersisterHandler;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dom4j.Element;

/**
 * One use of a rule in a request. With content="true" on the rule's element, a content-aware rule
 * computes its content (what it put in the session is then read once, as a page would show it);
 * with domainAttribute="&lt;attributeId&gt;" the rule validates that attribute of a new object (input: the
 * request parameter its "element" names); otherwise the rule validates the request's form (see
 * FormValidator). Returns the lines to print:
 * the policy and each error with its key and args.
 */
public final class ValidationRun {

	private static final String SESSION_ID = "com.cyderex.rtx.validation.SESSION_ID";

	private ValidationRun() {
	}

	@SuppressWarnings("rawtypes")
	public static List<String> run(ValidationRuleService rule, Element element, NavigationContext context,
			FormAwareService formService) throws Exception {
		ensureServletRequest(context);
		List<String> lines = new ArrayList<String>();
		if ("true".equals(element.attributeValue("content")) && rule instanceof ContentAwareValidationRuleService) {
			Map<Object, Object> before = new HashMap<Object, Object>(context.getSessionContext().asMap());
			((ContentAwareValidationRuleService) rule).computeContent(context);
			for (Map.Entry<Object, Object> e : context.getSessionContext().asMap().entrySet()) {
				if (e.getValue() != before.get(e.getKey())) {
					lines.add("content " + e.getKey() + ": " + describe(e.getValue()));
				}
			}
			return lines;
		}
		NextValidationPolicy policy;
		List<ValidationError> errors;
		String attributeId = element.attributeValue("domainAttribute");
		if (attributeId != null && attributeId.length() > 0) {
			// An attribute of a new object of its class, its input taken from the request parameter
			// the rule's "element" names (else the attribute id).
			DomainModel dm = context.getManager().getModelService().getDomainModel();
			ObjectValidator object = new ObjectValidator(dm.getAttributeModel(attributeId).getParentClass(), null,
					new ContextAwarePersisterHandler(dm, context, true, context.getManager()), null);
			String input = context.getString(rule.getElementId() != null ? rule.getElementId() : attributeId,
					Scope.REQUEST);
			policy = rule.validate(object.setAttribute(attributeId, input, input));
			errors = object.getErrors();
		} else {
			FormValidator form = FormValidator.forRequest(context, formService);
			policy = form.validate(rule);
			errors = form.getErrors();
			for (int i = 0; i < form.getRowPolicies().size(); i++) {
				lines.add("policy row " + i + ": " + form.getRowPolicies().get(i));
			}
		}
		lines.add("policy: " + policy);
		for (ValidationError error : errors) {
			lines.add("error " + error);
		}
		return lines;
	}

	/** Reads a session value once as a page would: an image is decoded and its size shown. */
	private static String describe(Object value) throws Exception {
		if (!(value instanceof Blob)) {
			return String.valueOf(value);
		}
		InputStream in = ((Blob) value).getInputStream();
		try {
			BufferedImage image = ImageIO.read(in);
			return image == null ? String.valueOf(value) : value + " (image " + image.getWidth() + "x"
					+ image.getHeight() + ")";
		} finally {
			in.close();
		}
	}

	/**
	 * Puts a servlet request in request scope when the host has not: its session's id lives in the
	 * session scope, so it stays the same across the requests of one session.
	 */
	static void ensureServletRequest(NavigationContext context) {
		if (context.get(FormValidator.HTTP_SERVLET_REQUEST, Scope.REQUEST) != null) {
			return;
		}
		String id = (String) context.get(SESSION_ID, Scope.SESSION);
		if (id == null) {
			id = UUID.randomUUID().toString();
			context.set(SESSION_ID, id, Scope.SESSION);
		}
		final HttpSession session = (HttpSession) proxy(HttpSession.class, "getId", id);
		context.set(FormValidator.HTTP_SERVLET_REQUEST, proxy(HttpServletRequest.class, "getSession", session),
				Scope.REQUEST);
	}

	private static Object proxy(Class<?> type, final String method, final Object result) {
		return Proxy.newProxyInstance(ValidationRun.class.getClassLoader(), new Class<?>[] { type },
				new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] args) {
						if (m.getName().equals(method)) {
							return result;
						} else if (m.getName().equals("equals")) {
							return Boolean.valueOf(p == args[0]);
						} else if (m.getName().equals("hashCode")) {
							return Integer.valueOf(System.identityHashCode(p));
						} else if (m.getName().equals("toString")) {
							return method + "=" + result;
						}
						throw new UnsupportedOperationException(m.getName());
					}
				});
	}
}
