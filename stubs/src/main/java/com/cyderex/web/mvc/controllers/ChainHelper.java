// Stand-in for the platform class com.cyderex.web.mvc.controllers.ChainHelper.
package com.cyderex.web.mvc.controllers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.net.URL;

/** Checks URLs that a chain calls: only well-formed http and https URLs are allowed. */
public class ChainHelper {

	public static void checkURL(String url, RTXManager manager) throws RTXException {
		try {
			String protocol = new URL(url).getProtocol();
			if (!"http".equals(protocol) && !"https".equals(protocol)) {
				throw new RTXException("URL protocol not allowed: " + url);
			}
		} catch (java.net.MalformedURLException e) {
			throw new RTXException("Invalid URL: " + url, e);
		}
	}
}
