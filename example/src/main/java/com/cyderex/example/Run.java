package com.cyderex.example;

import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.components.CachedViewComponentService;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.components.ViewComponentService;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.validation.ValidationRuleService;
import com.cyderex.rtx.validation.ValidationRun;
import com.cyderex.web.mvc.form.PageFormLayout;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Runs the components of a run file as the platform would, and prints what they computed.
 *
 * <pre>
 * &lt;Run app="app-folder"&gt;                      (relative to the run file; default: its folder)
 *   &lt;Request&gt;                                  (one navigation context; the session lives across requests)
 *     &lt;Param name="m.expr" value="1+2"/&gt;       (request parameter; several &lt;Value&gt; children give a String[];
 *                                             scope="session" puts it in the session)
 *     &lt;Http method="POST" contentType=".." body="file"&gt;&lt;Header name=".." value=".."/&gt;&lt;/Http&gt; (servlet request)
 *     &lt;Component class="fqcn" id="m" mode="operation|view" outputs="a b"&gt;descriptor children&lt;/Component&gt;
 *   &lt;/Request&gt;
 * &lt;/Run&gt;
 * </pre>
 *
 * Each component is made once per run (new X(id, manager, element)). Operations are executed and
 * their result code printed; view components give their bean (once per request) and the values of
 * the outputs the element names; validation rules print their policy and errors. When a result code
 * has an &lt;OutgoingLink code=".." to="id"/&gt; to a component of the same request, the run goes on there.
 */
public class Run {

	private final PrintStream out;

	private final RTXManager manager;

	private final ScopedContext session = new ScopedContext();

	private final Map<String, Object> components = new LinkedHashMap<String, Object>();

	private final Map<String, Object> beans = new LinkedHashMap<String, Object>();

	public Run(RTXManager manager, PrintStream out) {
		this.manager = manager;
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java -jar rtx-runner.jar <run file>");
			System.exit(2);
		}
		File runFile = new File(args[0]).getAbsoluteFile();
		Document doc = new SAXReader().read(HttpSupport.withEchoServer(runFile));
		String app = doc.getRootElement().attributeValue("app");
		File appFolder = app == null ? runFile.getParentFile() : new File(runFile.getParentFile(), app);
		Run run = new Run(new RTXManager(appFolder), System.out);
		int n = 0;
		try {
			for (Object o : doc.getRootElement().elements("Request")) {
				run.request((Element) o, ++n);
			}
		} catch (Exception e) { // e.g. a component that cannot be made: the data layer's threads would keep the run alive
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	/** Runs one request: builds its context, then calls its components in order (following links). */
	public void request(Element request, int number) throws Exception {
		out.println("== Request " + number);
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		for (Object o : request.elements("Param")) {
			Element param = (Element) o;
			if (param.attributeValue("from") != null) { // bound when its component is called (see bind)
				continue;
			}
			Object value = param.attributeValue("file") != null // an uploaded file of the app folder
					? new com.cyderex.data.blob.FileBlob(new File(manager.getAppFolder(), param.attributeValue("file")))
					: paramValue(param);
			if (param.attributeValue("name").endsWith(".refresh-form")) { // the host gives the renewed inputs as a Set
				value = new java.util.HashSet<Object>(java.util.Arrays.asList(BeanHelper.asStringArray(value)));
			}
			if ("session".equals(param.attributeValue("scope"))) {
				session.set(param.attributeValue("name"), value);
			} else {
				params.put(param.attributeValue("name"), value);
			}
		}
		NavigationContext context = new DefaultNavigationContext(manager, params, session);
		if ("true".equals(request.attributeValue("formBean"))) {
			context.set(RTXConstants.PAGE_FORM_BEAN, new FormBean(), Scope.REQUEST);
		} else if ("session".equals(request.attributeValue("formBean"))) { // one page form bean for the requests of a run
			if (session.get(RTXConstants.PAGE_FORM_BEAN) == null) {
				session.set(RTXConstants.PAGE_FORM_BEAN, new FormBean());
			}
			context.set(RTXConstants.PAGE_FORM_BEAN, session.get(RTXConstants.PAGE_FORM_BEAN), Scope.REQUEST);
		}
		Element http = request.element("Http");
		if (http != null) {
			HttpSupport.prepare(http, context);
		}
		List<Element> elements = new ArrayList<Element>();
		for (Object o : request.elements("Component")) {
			elements.add((Element) o);
		}
		int steps = 0;
		for (int i = 0; i < elements.size() && steps++ < 1000; i++) {
			String next = call(elements.get(i), context, elements);
			if (next != null) {
				for (int j = 0; j < elements.size(); j++) {
					if (next.equals(elements.get(j).attributeValue("id"))) {
						i = j - 1;
					}
				}
			}
		}
		if (http != null) {
			HttpSupport.print(context, out);
		}
	}

	/** Calls one component; returns the id its result code links to, if any. */
	private String call(Element element, NavigationContext context, List<Element> elements) throws Exception {
		String id = element.attributeValue("id");
		Object component = component(element);
		out.println("-- " + id + " (" + component.getClass().getSimpleName() + ")");
		bind(element, context);
		String mode = element.attributeValue("mode");
		Object bean = null;
		Object formBean = context.get(RTXConstants.PAGE_FORM_BEAN, Scope.REQUEST);
		if (formBean instanceof FormBean && component instanceof FormAwareService) {
			PageFormLayout.prepare((FormBean) formBean, (FormAwareService) component);
		}
		try {
			if (component instanceof ValidationRuleService) {
				for (String line : ValidationRun.run((ValidationRuleService<?>) component, element, context,
						formService(element.attributeValue("form")))) {
					out.println("  " + line);
				}
				return null;
			}
			boolean operation = "operation".equals(mode)
					|| (mode == null && component instanceof OperationService);
			if (operation) {
				bean = component instanceof OperationService ? ((OperationService) component).execute(context)
						: ((ViewComponentService) component).execute(context);
			} else {
				bean = viewBean(component, context);
			}
		} catch (Exception e) {
			out.println("  exception: " + e);
			for (Throwable c = e.getCause(); c != null; c = c.getCause()) {
				out.println("  cause: " + c);
			}
			return null;
		}
		beans.put(id, bean);
		String resultCode = resultCode(bean);
		if (resultCode != null) {
			out.println("  resultCode: " + resultCode);
		}
		printBean(bean);
		String outputs = element.attributeValue("outputs");
		if (outputs != null && (component instanceof ViewComponentService || component instanceof CachedViewComponentService)) {
			for (String name : outputs.trim().split("\\s+")) {
				Object value;
				try {
					value = component instanceof ViewComponentService
							? ((ViewComponentService) component).computeParameterValue(name, context)
							: ((CachedViewComponentService) component).computeParameterValue(name, context);
				} catch (Exception e) {
					value = e;
				}
				out.println("  output " + name + " = " + format(value));
			}
		}
		if (formBean instanceof FormBean && component instanceof FormAwareService) {
			FormSupport.print((FormBean) formBean, (FormAwareService) component, element.attributeValue("fields"), context, out);
		}
		if (resultCode != null && component instanceof AbstractService) {
			OperationDecoratorService decorator = ((AbstractService) component)
					.getAdapter(OperationDecoratorService.class);
			String link = decorator == null ? null : decorator.getPrimaryOutgoingLink(resultCode);
			if (link != null) {
				out.println("  link -> " + link);
				return link;
			}
		}
		return null;
	}

	/**
	 * Sets the request's &lt;Param name="id.x" from="otherId.property"/&gt; of this component to that property of the
	 * bean the other component last returned in the run, as the host binds outputs to inputs along links.
	 */
	private void bind(Element element, NavigationContext context) throws Exception {
		for (Object o : element.getParent().elements("Param")) {
			Element param = (Element) o;
			String from = param.attributeValue("from");
			if (from != null && param.attributeValue("name").startsWith(element.attributeValue("id") + ".")) {
				Object bean = beans.get(from.substring(0, from.indexOf('.')));
				context.set(param.attributeValue("name"), BeanHelper.getBeanProperty(bean,
						from.substring(from.indexOf('.') + 1), null), Scope.REQUEST);
			}
		}
	}

	/** The component of that element, made on first use and kept for the run. */
	private Object component(Element element) throws Exception {
		String id = element.attributeValue("id");
		Object component = components.get(id);
		if (component == null) {
			manager.getServiceProvider().registerDescriptor(id, element);
			component = manager.getServiceProvider().create(element.attributeValue("class"), id, element);
			components.put(id, component);
		}
		return component;
	}

	private FormAwareService formService(String id) {
		Object service = id == null ? null : components.get(id);
		return service instanceof FormAwareService ? (FormAwareService) service : null;
	}

	/** The bean a page would show: the component's cached result bean, else what execute gives. */
	private static Object viewBean(Object component, NavigationContext context) throws Exception {
		for (Class<?> c = component.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod("getResultBean", NavigationContext.class);
				m.setAccessible(true);
				try {
					return m.invoke(component, context);
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			} catch (NoSuchMethodException e) {
				// look further up
			}
		}
		return ((ViewComponentService) component).execute(context);
	}

	private static Object paramValue(Element param) {
		List<?> values = param.elements("Value");
		if (values.isEmpty()) {
			return param.attributeValue("value", param.getText());
		}
		String[] array = new String[values.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = ((Element) values.get(i)).getText();
		}
		return array;
	}

	private static String resultCode(Object bean) {
		if (bean instanceof Map && ((Map<?, ?>) bean).containsKey("resultCode")) {
			return String.valueOf(((Map<?, ?>) bean).get("resultCode"));
		}
		return null;
	}

	/** Prints every property of the bean: its entries (for a map bean) and its own getters. */
	private void printBean(Object bean) throws Exception {
		if (bean == null) {
			out.println("  bean: null");
			return;
		}
		Map<String, Object> props = new TreeMap<String, Object>();
		if (bean instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) bean).entrySet()) {
				props.put(String.valueOf(e.getKey()), e.getValue());
			}
		}
		for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
			Method getter = pd.getReadMethod();
			if (getter == null || getter.getParameterTypes().length > 0 || props.containsKey(pd.getName())) {
				continue;
			}
			String owner = getter.getDeclaringClass().getName();
			if (owner.startsWith("java.") || (bean instanceof Map && owner.startsWith("com.cyderex.rtx."))) {
				continue;
			}
			props.put(pd.getName(), getter.invoke(bean));
		}
		props.remove("resultCode");
		for (Map.Entry<String, Object> e : props.entrySet()) {
			out.println("  " + e.getKey() + " = " + format(e.getValue()));
		}
	}

	/** A value as text: arrays and collections in full, XML nodes as XML. */
	static String format(Object value) {
		if (value == null) {
			return "null";
		}
		if (value.getClass().isArray()) {
			StringBuilder buf = new StringBuilder("[");
			for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
				buf.append(i > 0 ? ", " : "").append(format(java.lang.reflect.Array.get(value, i)));
			}
			return buf.append(']').toString();
		}
		if (value instanceof Collection) {
			return format(((Collection<?>) value).toArray());
		}
		if (value instanceof Node) {
			return ((Node) value).asXML();
		}
		if (value instanceof Map || value.getClass().getName().startsWith("com.cyderex.components.")) {
			return FormSupport.properties(value); // entries or getters, their arrays in full
		}
		if (value instanceof Throwable) {
			return value.getClass().getName() + ": " + ((Throwable) value).getMessage();
		}
		return String.valueOf(value);
	}
}
