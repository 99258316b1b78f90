// Stand-in for the platform class com.cyderex.data.validation.ValidatingAttribute.
package com.cyderex.data.validation;

import com.cyderex.data.model.AttributeModel;

/**
 * An attribute of a domain object under validation.
 */
public interface ValidatingAttribute extends ValidatingProperty {

	ValidatingClass getValidatingClass();

	AttributeModel getAttributeModel();
}
