// Stand-in for the platform's service provider (returned by RTXManager.getServiceProvider()).
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * Creates components from their descriptors, as the host does: new X(id, manager, descriptor).
 * The class is the descriptor's "class" attribute. Descriptors are known by id once registered.
 */
public class ServiceProvider {

	private final RTXManager manager;

	private final Map<String, Element> descriptors = new ConcurrentHashMap<String, Element>();

	public ServiceProvider(RTXManager manager) {
		this.manager = manager;
	}

	public void registerDescriptor(String id, Element descr) {
		descriptors.put(id, descr);
	}

	public Object createServiceFromDescr(String serviceId) throws RTXException {
		Element descr = descriptors.get(serviceId);
		if (descr == null) {
			throw new RTXException("No descriptor known for the service " + serviceId);
		}
		return create(descr.attributeValue("class"), serviceId, descr);
	}

	public Object create(String className, String id, Element descr) throws RTXException {
		try {
			return Class.forName(className).getConstructor(String.class, RTXManager.class, Element.class)
					.newInstance(id, manager, descr);
		} catch (java.lang.reflect.InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RTXException ? (RTXException) cause
					: new RTXException("Could not create the service " + id + " (" + className + ")", cause);
		} catch (Exception e) {
			throw new RTXException("Could not create the service " + id + " (" + className + ")", e);
		}
	}
}
