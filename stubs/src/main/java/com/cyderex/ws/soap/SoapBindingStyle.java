// Stand-in for the platform class com.cyderex.ws.soap.SoapBindingStyle.
package com.cyderex.ws.soap;

public enum SoapBindingStyle {
	RPC_LITERAL, DOCUMENT_LITERAL
}
