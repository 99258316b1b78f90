// Stand-in for the platform interface com.cyderex.rtx.components.CachedViewComponentService.
package com.cyderex.rtx.components;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.context.NavigationContext;

/** A view component whose bean is made once per request and then read for its outputs. */
public interface CachedViewComponentService {

	Object createResultBean(NavigationContext context) throws RTXException;

	Object computeParameterValue(String outputParamName, NavigationContext context) throws RTXException;
}
