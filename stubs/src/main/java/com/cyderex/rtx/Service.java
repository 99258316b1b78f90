// Stand-in for the platform interface com.cyderex.rtx.Service.
package com.cyderex.rtx;

/** What every component (and every platform service passed as owner) offers. */
public interface Service {

	String getId();

	String getName();

	RTXManager getManager();

	/** This service seen as another type (itself, or a decorator the host provides), or null. */
	<T> T getAdapter(Class<T> type);
}
