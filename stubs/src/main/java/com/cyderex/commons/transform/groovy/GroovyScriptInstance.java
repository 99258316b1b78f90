// Stand-in for the platform class com.cyderex.commons.transform.groovy.GroovyScriptInstance.
package com.cyderex.commons.transform.groovy;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One run of a compiled script, with its own variables.
 */
public class GroovyScriptInstance {

	private final GroovyScript script;
	private final Script instance;
	private final Binding binding = new Binding();

	GroovyScriptInstance(GroovyScript script, Script instance) {
		this.script = script;
		this.instance = instance;
		instance.setBinding(binding);
	}

	/** Binds an input, passed through the script's parameter adapter when there is one. */
	public void setInput(String name, Object value) {
		GroovyHelper.ParameterAdapter adapter = script.getParameterAdapter();
		binding.setVariable(name, adapter != null ? adapter.adapt(value) : value);
	}

	public void setProperty(String name, Object value) {
		binding.setVariable(name, value);
	}

	public Object run() {
		return instance.run();
	}

	/**
	 * The declared outputs with the values the script left in them (null when not set), or null
	 * when the script declares no outputs.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map getOutputs() {
		String[] outputs = script.getDeclaredOutputs();
		if (outputs.length == 0) {
			return null;
		}
		Map result = new LinkedHashMap();
		for (String name : outputs) {
			result.put(name, binding.hasVariable(name) ? binding.getVariable(name) : null);
		}
		return result;
	}
}
