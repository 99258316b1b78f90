// Stand-in for the platform class com.cyderex.rtx.components.LoopSupport.
package com.cyderex.rtx.components;

import com.cyderex.rtx.context.NavigationContext;

/**
 * The loops running in a request: started by a loop component, ended when it has no next item.
 * Nothing reads which loops run, so the stand-in keeps no state.
 */
public class LoopSupport {

	public static LoopSupport get(NavigationContext context) {
		return new LoopSupport();
	}

	public void startLoop(String id, NavigationContext context) {
	}

	public void endLoop(String id) {
	}
}
