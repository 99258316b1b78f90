// Stand-in for the platform class com.cyderex.data.validation.NextValidationPolicy.
package com.cyderex.data.validation;

/**
 * What the host does after a rule: CONTINUE runs the next rules, SKIP skips the later rules on the
 * property.
 */
public enum NextValidationPolicy {
	CONTINUE, SKIP
}
