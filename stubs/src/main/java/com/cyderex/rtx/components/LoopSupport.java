// Stand-in for the platform class com.cyderex.rtx.components.LoopSupport.
package com.cyderex.rtx.components;

import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.io.Serializable;

/** The loops running in a request: started by a loop component, ended when it has no next item. */
public class LoopSupport implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String KEY = "com.cyderex.rtx.LOOPS";

	public static LoopSupport get(NavigationContext context) {
		LoopSupport loops = (LoopSupport) context.get(KEY, Scope.REQUEST);
		if (loops == null) {
			loops = new LoopSupport();
			context.set(KEY, loops, Scope.REQUEST);
		}
		return loops;
	}

	/** Nothing reads which loops run, so starting and ending one keeps no state. */
	public void startLoop(String id, NavigationContext context) {
	}

	public void endLoop(String id) {
	}
}
