// Stand-in for the platform class com.cyderex.log.LogFactory.
package com.cyderex.log;

public final class LogFactory {

	public static Log getLog(Class<?> cls) {
		return new Log(cls.getName());
	}
}
