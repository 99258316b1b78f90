// Stand-in for the platform class com.cyderex.data.validation.ValidatingProperty.
package com.cyderex.data.validation;

/**
 * A property under validation: a form field or an attribute of a domain object.
 */
public interface ValidatingProperty {

	/** The typed value. */
	Object getValue();

	void setValue(Object value);

	/** True when the property holds the input as typed (before conversion or encryption). */
	boolean hasRawValue();

	Object getRawValue();

	String getName();

	/** A sibling element (field or attribute) by id, or null. */
	ValidatingProperty getElementById(String id);

	ValidationError addError(String key);
}
