// Stand-in for the platform interface com.cyderex.rtx.components.ViewComponentService.
package com.cyderex.rtx.components;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.context.NavigationContext;

/** A component that computes the content of a page, and the values of its output parameters. */
public interface ViewComponentService {

	Object execute(NavigationContext context) throws RTXException;

	Object computeParameterValue(String outputParamName, NavigationContext context) throws RTXException;
}
