// Stand-in for the platform class com.cyderex.commons.transform.groovy.GroovyHelper.
package com.cyderex.commons.transform.groovy;

import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.cyderex.commons.transform.TransformException;

/**
 * Compiles Groovy scripts once per text (the {@link #REGISTRY}) with the real Groovy compiler.
 */
public final class GroovyHelper {

	/** Adapts a value before it is bound to a script variable. */
	public interface ParameterAdapter {
		Object adapt(Object value);
	}

	public static final ClassLoader CLASS_LOADER = GroovyHelper.class.getClassLoader();

	public static final Registry REGISTRY = new Registry();

	private GroovyHelper() {
	}

	public static class Registry {

		private final Map<String, GroovyScript> scripts = new ConcurrentHashMap<String, GroovyScript>();

		/**
		 * The compiled script for the text. The library folder, when it exists, is on the class
		 * path of the script, so the script can use the classes and scripts held there. A script
		 * that does not compile throws Groovy's CompilationFailedException.
		 */
		@SuppressWarnings("unchecked")
		public GroovyScript getGroovyScript(String text, ClassLoader classLoader, File libraryFolder,
				ParameterAdapter parameterAdapter) throws TransformException {
			String key = text + '\u0000' + libraryFolder;
			GroovyScript script = scripts.get(key);
			if (script == null) {
				GroovyClassLoader loader = new GroovyClassLoader(classLoader);
				if (libraryFolder != null && libraryFolder.isDirectory()) {
					loader.addClasspath(libraryFolder.getAbsolutePath());
				}
				Class<?> compiled = loader.parseClass(text);
				if (!Script.class.isAssignableFrom(compiled)) {
					throw new TransformException("The text does not compile to a script: " + compiled.getName());
				}
				script = new GroovyScript((Class<? extends Script>) compiled, text, parameterAdapter);
				scripts.put(key, script);
			}
			return script;
		}
	}
}
