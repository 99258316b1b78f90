// Stand-in for the platform's application configuration (returned by RTXManager.getConfiguration()).
package com.cyderex.rtx.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Settings of an application folder: properties from rtx.properties, ${...} variables from
 * variables.properties (both optional). The work directory is the property workDirectory,
 * relative to the folder, else work/ inside it.
 */
public class Configuration {

	private final File appFolder;

	private final Properties properties;

	private final Map<String, String> variables = new HashMap<String, String>();

	public Configuration(File appFolder) {
		this.appFolder = appFolder;
		this.properties = load(new File(appFolder, "rtx.properties"));
		Properties vars = load(new File(appFolder, "variables.properties"));
		for (String name : vars.stringPropertyNames()) {
			variables.put(name, vars.getProperty(name));
		}
	}

	public Map<String, String> getVariables() {
		return variables;
	}

	public String getStringProperty(String name) {
		return properties.getProperty(name);
	}

	public boolean getBooleanProperty(String name, boolean defaultValue) {
		String value = properties.getProperty(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public File getWorkDirectory() {
		File dir = new File(appFolder, properties.getProperty("workDirectory", "work"));
		dir.mkdirs();
		return dir;
	}

	private static Properties load(File file) {
		Properties props = new Properties();
		if (file.isFile()) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					props.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException("Could not read " + file, e);
			}
		}
		return props;
	}
}
