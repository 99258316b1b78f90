// Stand-in for the platform class com.cyderex.rtx.groovy.ScriptHelperService.
package com.cyderex.rtx.groovy;

import java.io.File;

import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.rtx.RTXManager;

/**
 * What scripts of an application share: its library folder (scripts/ in the application folder,
 * on the class path of every script) and the adapter of input values (a single-element array, as
 * request parameters come, is bound as its element).
 */
public class ScriptHelperService {

	private final File libraryFolder;

	private final GroovyHelper.ParameterAdapter parameterAdapter = new GroovyHelper.ParameterAdapter() {
		public Object adapt(Object value) {
			if (value instanceof Object[] && ((Object[]) value).length == 1) {
				return ((Object[]) value)[0];
			}
			return value;
		}
	};

	public ScriptHelperService(RTXManager manager) {
		this.libraryFolder = new File(manager.getAppFolder(), "scripts");
	}

	public File getLibraryProvider() {
		return libraryFolder;
	}

	public GroovyHelper.ParameterAdapter getParameterAdapter() {
		return parameterAdapter;
	}
}
