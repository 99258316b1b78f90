// Stand-in for the platform class com.cyderex.rtx.core.AbstractService.
package com.cyderex.rtx.core;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.context.NavigationContext;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The base of every component: its id, the manager, the descriptor, logging, and adapters. The
 * name is the descriptor's "name" attribute, else the id.
 */
public abstract class AbstractService implements Service {

	private final String id;

	private final String name;

	private final RTXManager manager;

	private Element descriptor;

	private final OperationDecoratorService decorator;

	private final Log log;

	public AbstractService(String id, RTXManager manager, Element descr) {
		this.id = id;
		this.manager = manager;
		this.descriptor = descr;
		this.name = StringUtils.defaultIfEmpty(descr == null ? null : descr.attributeValue("name"), id);
		this.decorator = new OperationDecoratorService(descr);
		this.log = LogFactory.getLog(getClass());
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public RTXManager getManager() {
		return manager;
	}

	public Element getDescriptor() {
		return descriptor;
	}

	/** Lets the descriptor go once the component has read what it needs. */
	protected void clearDescriptorField() {
		descriptor = null;
	}

	/** This service as the given type, or the operation decorator the host keeps for it, else null. */
	public <T> T getAdapter(Class<T> type) {
		if (type.isInstance(this)) {
			return type.cast(this);
		}
		if (type == OperationDecoratorService.class) {
			return type.cast(decorator);
		}
		return null;
	}

	public Log getLog() {
		return log;
	}

	private String prefix(String message) {
		return "[" + id + "] " + message;
	}

	public void logTrace(String message) {
		log.trace(prefix(message));
	}

	public void logDebug(String message) {
		log.debug(prefix(message));
	}

	public void logInfo(String message) {
		log.info(prefix(message));
	}

	public void logWarning(String message) {
		log.warn(prefix(message));
	}

	/** Logs an error; the throwable may be null. */
	public void logError(String message, Throwable t) {
		log.error(prefix(message), t);
	}

	/** Logs, at debug level, the keys (or objects) a component works on. */
	public void logKeys(String label, Object keys, Object classModel, NavigationContext context) {
		if (log.isDebugEnabled()) {
			Object shown = keys != null && keys.getClass().isArray()
					? java.util.Arrays.asList(BeanHelper.asObjectArray(keys)) : keys;
			log.debug(prefix(label + " " + shown + (classModel == null ? "" : " of " + classModel)));
		}
	}

	/** True for null, an empty string, an empty array, collection or map. */
	public static boolean isNullOrEmptyObject(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof String) {
			return ((String) value).length() == 0;
		}
		if (value.getClass().isArray()) {
			return Array.getLength(value) == 0;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + "]";
	}
}
