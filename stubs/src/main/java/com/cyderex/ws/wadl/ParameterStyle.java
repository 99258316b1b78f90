// Stand-in for the platform class com.cyderex.ws.wadl.ParameterStyle.
package com.cyderex.ws.wadl;

public enum ParameterStyle {
	TEMPLATE, QUERY, HEADER
}
