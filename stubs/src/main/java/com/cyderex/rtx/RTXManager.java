// Stand-in for the platform class com.cyderex.rtx.RTXManager.
package com.cyderex.rtx;

import com.cyderex.rtx.core.Configuration;
import com.cyderex.rtx.core.ServiceProvider;
import com.cyderex.rtx.localization.LocalizationService;
import com.cyderex.rtx.model.ModelService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * The runtime of one application, built over its folder: resources are files of the folder,
 * settings come from its rtx.properties and variables.properties, and services are found by id.
 * A service is created on first use from the class that the classpath resource
 * rtx-services.properties names for its id (a public constructor taking the RTXManager, or the
 * application folder, or none).
 */
public class RTXManager {

	private static final String SERVICES_RESOURCE = "rtx-services.properties";

	private final File appFolder;

	private final Configuration configuration;

	private final ServiceProvider serviceProvider = new ServiceProvider(this);

	private final Map<String, Object> services = new HashMap<String, Object>();

	public RTXManager(File appFolder) {
		this.appFolder = appFolder.getAbsoluteFile();
		this.configuration = new Configuration(this.appFolder);
	}

	public File getAppFolder() {
		return appFolder;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	/** The file at the given path inside the application folder, or null when there is none. */
	public InputStream getResourceStream(String path) throws IOException {
		if (StringUtils.isBlank(path)) {
			return null;
		}
		File file = new File(appFolder, StringUtils.removeStart(path.trim(), "/"));
		return file.isFile() ? new FileInputStream(file) : null;
	}

	public ServiceProvider getServiceProvider() {
		return serviceProvider;
	}

	/** The service with the given id, or null when none is configured for it. */
	public synchronized Object getService(String id) throws RTXException {
		Object service = services.get(id);
		if (service == null && id != null) {
			String className = serviceClasses().getProperty(id);
			if (className != null) {
				service = create(className.trim());
				services.put(id, service);
			}
		}
		return service;
	}

	public <T> T getService(String id, Class<T> type) throws RTXException {
		return type.cast(getService(id));
	}

	public LocalizationService getLocalizationService() throws RTXException {
		return getService("_localization", LocalizationService.class);
	}

	public ModelService getModelService() throws RTXException {
		return getService("_model", ModelService.class);
	}

	public com.cyderex.rtx.security.AuthenticationService getAuthenticationService() throws RTXException {
		return getService("_authentication", com.cyderex.rtx.security.AuthenticationService.class);
	}

	public com.cyderex.rtx.core.Application getApplication() throws RTXException {
		return getService("_application", com.cyderex.rtx.core.Application.class);
	}

	public com.cyderex.rtx.security.AccessService getAccessService() throws RTXException {
		return getService("_access", com.cyderex.rtx.security.AccessService.class);
	}

	private Object create(String className) throws RTXException {
		try {
			Class<?> cls = Class.forName(className);
			for (Constructor<?> c : cls.getConstructors()) {
				if (c.getParameterTypes().length == 1 && c.getParameterTypes()[0] == RTXManager.class) {
					return c.newInstance(this);
				}
				if (c.getParameterTypes().length == 1 && c.getParameterTypes()[0] == File.class) {
					return c.newInstance(appFolder);
				}
			}
			return cls.newInstance();
		} catch (Exception e) {
			throw new RTXException("Could not create the service " + className, e);
		}
	}

	private static Properties serviceClasses() throws RTXException {
		Properties props = new Properties();
		InputStream in = RTXManager.class.getClassLoader().getResourceAsStream(SERVICES_RESOURCE);
		try {
			if (in != null) {
				props.load(in);
				in.close();
			}
		} catch (IOException e) {
			throw new RTXException("Could not read " + SERVICES_RESOURCE, e);
		}
		return props;
	}
}
