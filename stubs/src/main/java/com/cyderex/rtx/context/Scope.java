// Stand-in for the platform enum com.cyderex.rtx.context.Scope.
package com.cyderex.rtx.context;

public enum Scope {
	REQUEST, SESSION
}
