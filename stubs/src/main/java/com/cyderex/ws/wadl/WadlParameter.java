// Stand-in for the platform class com.cyderex.ws.wadl.WadlParameter.
package com.cyderex.ws.wadl;

/** A WADL <param name=".." style="template|query|header" id=".."/> (the id defaults to the name). */
public class WadlParameter {

	private final String name;
	private final String id;
	private final ParameterStyle style;

	WadlParameter(String name, String id, ParameterStyle style) {
		this.name = name;
		this.id = id;
		this.style = style;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public ParameterStyle getStyle() {
		return style;
	}
}
