// Stand-in for the platform class com.cyderex.data.model.Duration.
package com.cyderex.data.model;

public enum Duration {
	VOLATILE_SESSION
}
