// Stand-in for the platform interface com.cyderex.rtx.components.DynamicFormAwareService.
package com.cyderex.rtx.components;

/** A form-aware component that is form based only in some configurations. */
public interface DynamicFormAwareService extends FormAwareService {

	boolean isFormBased();

	boolean isFormBasedParameter(String name);
}
