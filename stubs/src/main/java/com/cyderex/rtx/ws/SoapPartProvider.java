// Stand-in for the platform interface com.cyderex.rtx.ws.SoapPartProvider.
package com.cyderex.rtx.ws;

import java.util.List;

public interface SoapPartProvider {

	List<SoapHeader> getSoapHeaders();
}
