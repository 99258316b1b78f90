// Stand-in for the platform class com.cyderex.rtx.context.Work.
package com.cyderex.rtx.context;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

/** A piece of work run against a navigation context. */
public interface Work<T> {

	T execute(NavigationContext context, RTXManager rtx) throws RTXException;
}
