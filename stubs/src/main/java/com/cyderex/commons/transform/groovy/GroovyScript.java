// Stand-in for the platform class com.cyderex.commons.transform.groovy.GroovyScript.
package com.cyderex.commons.transform.groovy;

import groovy.lang.Script;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

import com.cyderex.commons.transform.TransformException;

/**
 * A compiled Groovy script. A script declares its inputs and outputs in comment lines such as
 * "// @input a, b" and "// @output total"; the inputs are bound before a run and the outputs are
 * read back from the script's variables after it.
 */
public class GroovyScript {

	private static final Pattern DECLARATION = Pattern.compile("^\\s*//\\s*@(input|output)s?\\s+(.+)$",
			Pattern.MULTILINE);

	private final Class<? extends Script> scriptClass;
	private final String[] declaredInputs;
	private final String[] declaredOutputs;
	private final GroovyHelper.ParameterAdapter parameterAdapter;

	GroovyScript(Class<? extends Script> scriptClass, String text, GroovyHelper.ParameterAdapter parameterAdapter) {
		this.scriptClass = scriptClass;
		this.parameterAdapter = parameterAdapter;
		List<String> inputs = new ArrayList<String>();
		List<String> outputs = new ArrayList<String>();
		Matcher matcher = DECLARATION.matcher(text);
		while (matcher.find()) {
			List<String> names = "input".equals(matcher.group(1)) ? inputs : outputs;
			for (String name : StringUtils.split(matcher.group(2), ", \t")) {
				names.add(name.trim());
			}
		}
		this.declaredInputs = inputs.toArray(new String[inputs.size()]);
		this.declaredOutputs = outputs.toArray(new String[outputs.size()]);
	}

	/** The declared input names; empty when none is declared. */
	public String[] getDeclaredInputs() {
		return declaredInputs;
	}

	String[] getDeclaredOutputs() {
		return declaredOutputs;
	}

	GroovyHelper.ParameterAdapter getParameterAdapter() {
		return parameterAdapter;
	}

	public GroovyScriptInstance newInstance() throws TransformException {
		try {
			return new GroovyScriptInstance(this, scriptClass.newInstance());
		} catch (InstantiationException e) {
			throw new TransformException("Unable to create the script " + scriptClass.getName(), e);
		} catch (IllegalAccessException e) {
			throw new TransformException("Unable to create the script " + scriptClass.getName(), e);
		}
	}
}
