// Stand-in for the platform class com.cyderex.ws.soap.SoapVersion.
package com.cyderex.ws.soap;

public enum SoapVersion {
	SOAP_11("http://schemas.xmlsoap.org/soap/envelope/", "text/xml"),
	SOAP_12("http://www.w3.org/2003/05/soap-envelope", "application/soap+xml");

	public final String namespaceURI;
	public final String mediaType;

	SoapVersion(String namespaceURI, String mediaType) {
		this.namespaceURI = namespaceURI;
		this.mediaType = mediaType;
	}

	public static SoapVersion of(String namespaceURI) {
		return SOAP_12.namespaceURI.equals(namespaceURI) ? SOAP_12 : SOAP_11;
	}
}
