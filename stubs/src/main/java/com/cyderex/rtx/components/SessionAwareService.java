// Stand-in for the platform interface com.cyderex.rtx.components.SessionAwareService.
package com.cyderex.rtx.components;

import com.cyderex.rtx.RTXException;

/** A component that may keep state in the session. */
public interface SessionAwareService {

	boolean isStateful() throws RTXException;
}
