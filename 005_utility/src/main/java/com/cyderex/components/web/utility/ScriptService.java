/*
 * Runs a Groovy script that is compiled once in the constructor from a resource path or from
 * inline descriptor text, with its inputs and named properties fixed at that point. execute and
 * computeParameterValue both go through getResultBean, which keeps one result bean per request in
 * request scope and reruns the script only when needed. createResultBean binds inputs, context
 * objects and callback closures to a new script instance, runs it, and commits or rolls back any
 * data source sessions it opened, turning every failure into an "error" result code.
 */
package com.cyderex.components.web.utility;

import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyScript;
import com.cyderex.commons.transform.groovy.GroovyScriptInstance;
import com.cyderex.components.web.utility.beans.ScriptBean;
import com.cyderex.log.LogUtils;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.components.CachedViewComponentService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.components.TransactionAwareService;
import com.cyderex.rtx.context.MapAdapter;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.datasource.ScriptDataSourceAccess;
import com.cyderex.rtx.groovy.ScriptHelperService;
import com.cyderex.rtx.model.ModelService;

import groovy.lang.Closure;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.groovy.control.CompilationFailedException;
import org.dom4j.Element;

/**
 * A service running a Groovy script, given inline in the descriptor or loaded from a file.
 */
public class ScriptService extends AbstractService implements OperationService, CachedViewComponentService,
		TransactionAwareService {
	private final GroovyScript script;
	/**
	 * Holds either String names declared by the script or dom4j ScriptInput elements;
	 * createResultBean chooses how to read each value by its type.
	 */
	private final List<Object> inputs;
	private final Map<String, String> properties;
	private boolean debugMode;

	public ScriptService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		
		ModelService modelService = rtx.getService("_model", ModelService.class);
		ScriptHelperService scriptHelper = rtx.getService("_scriptHelper", ScriptHelperService.class);
		Element scriptElement = DescriptorHelper.getChild(descr, "Script", true, this);
		String scriptPath = scriptElement.valueOf("@path");
		String scriptText = null;
		// A non-blank path is read as a resource, using @encoding or the model's default encoding;
		// otherwise the element's own text is the script.
		if (!StringUtils.isBlank(scriptPath)) {
			InputStream inStream = null;
			try {
				inStream = rtx.getResourceStream(scriptPath);
				if (inStream == null) {
					throw new RTXException("Could not find file: " + scriptPath);
				}

				String encoding = scriptElement.valueOf("@encoding");
				if (StringUtils.isBlank(encoding)) {
					encoding = modelService.getDefaultFileEncoding();
				}
				scriptText = IOUtils.toString(inStream, encoding);
				script = GroovyHelper.REGISTRY.getGroovyScript(scriptText, GroovyHelper.CLASS_LOADER, scriptHelper.getLibraryProvider(), scriptHelper.getParameterAdapter());
			} catch (CompilationFailedException e) {
				logError("Unable to parse script", e);
				throw new RTXException(e);
			} catch (IOException e) {
				logError("Unable to read script file", e);
				throw new RTXException(e);
			} catch (TransformException e) {
				logError("Unable to read script file", e);
				throw new RTXException(e);
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		} else {
			scriptText = scriptElement.getText();
			try {
				script = GroovyHelper.REGISTRY.getGroovyScript(scriptText, GroovyHelper.CLASS_LOADER, scriptHelper.getLibraryProvider(), scriptHelper.getParameterAdapter());
			} catch (CompilationFailedException e) {
				logError("Unable to parse script", e);
				throw new RTXException(e);
			} catch (TransformException e) {
				logError("Unable to read script file", e);
				throw new RTXException(e);
			}
		}
		// Inputs declared by the script win; ScriptInput elements are used only when the script
		// declares none.
		List<Object> templateInputs = new ArrayList<Object>(Arrays.asList(script.getDeclaredInputs()));
		if (!templateInputs.isEmpty()) {
			inputs = Collections.unmodifiableList(templateInputs);
		} else {
			inputs = Collections.unmodifiableList(descr.elements("ScriptInput"));
		}
		Map<String, String> tempProperties = new HashMap<String, String>();
		// Properties are stored by name, so a later Property with a repeated name replaces the
		// earlier one.
		for(Element propElem : DescriptorHelper.getChildren(descr, "Property", false, this)){
			tempProperties.put(propElem.valueOf("@name"), propElem.valueOf("@value"));
		}
		properties = Collections.unmodifiableMap(tempProperties);
		// Debug mode is on only when the project property is exactly "true".
		debugMode = "true".equals(getManager().getModelService().getProjectProperty("script.debug"));
	}

	public void inTransaction(NavigationContext context) throws RTXException {
	}

	public Object computeParameterValue(String outputParamName, NavigationContext context) throws RTXException {
		Object componentBean = getResultBean(context);
		// Reads one property from the cached bean, so several output parameters in one request
		// share a single script run.
		return BeanHelper.getBeanProperty(componentBean, outputParamName, this);
	}

	public Object execute(NavigationContext context) throws RTXException {
		return getResultBean(context);
	}

	protected Object getResultBean(NavigationContext context) throws RTXException {
		if (debugMode) {
			// In debug mode each call builds a new service from the descriptor and turns its
			// debugMode off, so the nested call takes the normal path instead of repeating this
			// branch.
			ScriptService service = (ScriptService) getManager().getServiceProvider().createServiceFromDescr(getId());
			service.debugMode = false;
			return service.getResultBean(context);
		}
		Object componentBean = context.get("_" + getId(), Scope.REQUEST);
		// The bean is cached under "_" plus the id (id "calc" gives "_calc") and rebuilt when
		// absent, when the request is inside an operation, or when the script asked for
		// recomputation.
		if (componentBean == null || context.getBoolean("com.cyderex.rtx.IN_OPERATION", Scope.REQUEST)) {
			componentBean = createResultBean(context);
		} else if (componentBean instanceof ScriptBean) {
			if (((ScriptBean) componentBean).recomputeBean()) {
				componentBean = createResultBean(context);
			}
		}
		context.set("_" + getId(), componentBean, Scope.REQUEST);
		return componentBean;
	}

	/**
	 * The result code starts as "success" and becomes "error" on any failure or when the outputs
	 * carry "error" under "resultCode"; the script can set any other non-blank code through
	 * setResultCode.
	 */
	public Object createResultBean(NavigationContext context) throws RTXException {
		final ScriptBean bean = new ScriptBean();
		bean.setResultCode("success");

		if (script != null) {
			try {
				GroovyScriptInstance groovyObj = script.newInstance();
				for (Object inputObj : inputs) {
					String name = "";
					Object value = null;
					if (inputObj instanceof Element) {
						Element input = (Element) inputObj;
						// An element input takes the request value keyed by its @id and binds it
						// under its @name; a declared name reads the id, a dot and the name, so id
						// "calc" and input "x" read "calc.x".
						value = context.get(input.valueOf("@id"), Scope.REQUEST);
						name = input.valueOf("@name");
					} else {
						name = (String) inputObj;
						value = context.get(getId() + "." + name, Scope.REQUEST);
					}

					if (getLog().isTraceEnabled()) {
						if (value == null) {
							logTrace(name + "=null");
						} else {
							LogUtils.logTrace(name + "=", value, 300, this);
						}
					}
					groovyObj.setInput(name, value);
				}
				groovyObj.setProperty("localContext", new MapAdapter(context.getRequestContext()));
				groovyObj.setProperty("sessionContext", new MapAdapter(context.getSessionContext()));
				groovyObj.setProperty("navigationContext", context);
				groovyObj.setProperty("properties", properties);
				groovyObj.setProperty("rtx", this.getManager());
				groovyObj.setProperty("log", this.getLog());
				groovyObj.setProperty("service", this);

				// The argument is ignored; calling it only flags the bean so the next
				// getResultBean in the same request runs the script again.
				Closure<?> recomputeBean = new Closure<Void>(script) {
					public void doCall(Object value) {
						bean.setRecomputeBean(true);
					}
				};
				groovyObj.setProperty("recomputeBean", recomputeBean);
				Closure<?> setResultCode = new Closure<Void>(script) {
					public void doCall(Object value) {
						String resultCode = BeanHelper.asString(value);
						// Blank or null codes are ignored and leave the current result code
						// unchanged.
						if (!StringUtils.isBlank(resultCode)) {
							bean.setResultCode(resultCode);
						}
					}
				};
				groovyObj.setProperty("setResultCode", setResultCode);

				boolean inTransaction = context.getBoolean("com.cyderex.rtx.IN_TRANSACTION", Scope.REQUEST);
				// Sessions the script opens through this access object are committed after a
				// successful run, rolled back on any throwable and closed in every case.
				ScriptDataSourceAccess scriptDataSourceAccess = new ScriptDataSourceAccess(groovyObj, inTransaction, this, context);
				try {
					Object result = groovyObj.run();
					Map outputs = groovyObj.getOutputs();
					// When the script fills outputs, the outputs map becomes the result and the
					// run's return value is dropped; only the value "error" under "resultCode"
					// changes the result code here.
					if (outputs != null) {
						Object value = outputs.get("resultCode");
						if ("error".equals(value)) {
							bean.setResultCode("error");
						}
						bean.setResult(outputs);
					} else {
						bean.setResult(result);
					}
					if (getLog().isTraceEnabled()) {
						if (outputs != null) {
							Iterator i = outputs.entrySet().iterator();
							while (i.hasNext()) {
								Map.Entry entry = (Map.Entry) i.next();
								LogUtils.logTrace("result." + entry.getKey() + "=", entry.getValue(), this);
							}
						} else {
							LogUtils.logTrace("result=", result, this);
						}
					}
					scriptDataSourceAccess.commitPendingSessions();
				} catch (Throwable e) {
					scriptDataSourceAccess.rollbackPendingSessions();
					throw e;
				} finally {
					scriptDataSourceAccess.closePendingSessions();
				}
			} catch (Throwable e) {
				logError("Unable to execute the script", e);
				bean.setResultCode("error");
			}
		}
		return bean;
	}

}
