// Stand-in for the platform class com.cyderex.log.LogFactory.
package com.cyderex.log;

public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> cls) {
		return new Log(cls.getName());
	}

	public static Log getLog(String name) {
		return new Log(name);
	}
}
