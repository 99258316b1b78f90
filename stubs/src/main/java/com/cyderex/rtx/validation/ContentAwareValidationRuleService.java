// Stand-in for the platform interface com.cyderex.rtx.validation.ContentAwareValidationRuleService.
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.context.NavigationContext;

/** A rule that puts content (e.g. a captcha image) in the context before its form is shown. */
public interface ContentAwareValidationRuleService {

	void computeContent(NavigationContext context) throws RTXException;
}
