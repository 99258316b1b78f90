// Stand-in for the platform class com.cyderex.log.LogUtils.
package com.cyderex.log;

import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.BeanHelper;

/** Logs a labelled value on behalf of a service, cut to a maximum length when one is given. */
public final class LogUtils {

	public static void logDebug(String prefix, Object value, Service owner) {
		logDebug(prefix, value, -1, owner);
	}

	public static void logDebug(String prefix, Object value, int maxLen, Service owner) {
		Log log = LogFactory.getLog(owner.getClass());
		if (log.isDebugEnabled()) {
			log.debug(format(prefix, value, maxLen, owner));
		}
	}

	public static void logTrace(String prefix, Object value, Service owner) {
		logTrace(prefix, value, -1, owner);
	}

	public static void logTrace(String prefix, Object value, int maxLen, Service owner) {
		Log log = LogFactory.getLog(owner.getClass());
		if (log.isTraceEnabled()) {
			log.trace(format(prefix, value, maxLen, owner));
		}
	}

	private static String format(String prefix, Object value, int maxLen, Service owner) {
		Object shown = value != null && value.getClass().isArray()
				? java.util.Arrays.asList(BeanHelper.asObjectArray(value)) : value;
		String text = String.valueOf(shown);
		if (maxLen >= 0 && text.length() > maxLen) {
			text = text.substring(0, maxLen) + "...";
		}
		return "[" + owner.getId() + "] " + prefix + text;
	}
}
