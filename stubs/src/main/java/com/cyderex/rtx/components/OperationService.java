// Stand-in for the platform interface com.cyderex.rtx.components.OperationService.
package com.cyderex.rtx.components;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.context.NavigationContext;

/** A component the host runs as an operation; the result code of its bean picks the next step. */
public interface OperationService {

	Object execute(NavigationContext context) throws RTXException;
}
