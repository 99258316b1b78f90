// Stand-in for the platform class com.cyderex.rtx.ws.WSService.
package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.ws.wadl.WadlDescription;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * The web-service registry of an application: the exposed services (webservices.xml) and the
 * consumed REST providers, each described by the WADL file "<provider>.wadl" of the app folder.
 */
public class WSService {

	private static final Map<RTXManager, WSService> SERVICES = new WeakHashMap<RTXManager, WSService>();

	private final RTXManager manager;
	private final WebServicesModel webServicesModel;
	private final Map<String, WadlDescription> providers = new HashMap<String, WadlDescription>();

	private WSService(RTXManager manager) throws RTXException {
		this.manager = manager;
		Document doc = read(manager, "webservices.xml");
		this.webServicesModel = new WebServicesModel(doc == null ? null : doc.getRootElement());
	}

	public static synchronized WSService get(RTXManager manager) throws RTXException {
		WSService service = SERVICES.get(manager);
		if (service == null) {
			service = new WSService(manager);
			SERVICES.put(manager, service);
		}
		return service;
	}

	public WebServicesModel getWebServicesModel() {
		return webServicesModel;
	}

	/** The WADL method with the given id in the provider's WADL, or null. */
	public synchronized Object getWebServiceOperation(String provider, String operation) throws RTXException {
		WadlDescription description = providers.get(provider);
		if (description == null) {
			Document doc = read(manager, provider + ".wadl");
			if (doc == null) {
				throw new RTXException("Unknown web service provider '" + provider + "'");
			}
			description = new WadlDescription(doc, manager);
			providers.put(provider, description);
		}
		return description.getMethod(operation);
	}

	static Document read(RTXManager manager, String path) throws RTXException {
		InputStream in = null;
		try {
			in = manager.getResourceStream(path);
			return in == null ? null : new SAXReader().read(in);
		} catch (Exception e) {
			throw new RTXException("Could not read " + path, e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
