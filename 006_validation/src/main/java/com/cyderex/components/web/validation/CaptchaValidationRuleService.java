/*
 * Validation rule for a captcha field: it compares the submitted text with the challenge stored
 * for the current session and this element. When the check fails, it publishes a fresh image so
 * the redisplayed form shows a new challenge. computeContent publishes the image when the form is
 * first rendered. Both paths use generateCaptchaImage with the element id, which matches the id
 * that validate checks.
 */
package com.cyderex.components.web.validation;

import com.octo.captcha.service.AbstractManageableCaptchaService;
import com.octo.captcha.service.image.ImageCaptchaService;
import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.ContentAwareValidationRuleService;
import com.cyderex.rtx.validation.PropertyValidationRuleService;
import com.cyderex.rtx.validation.ValidatingField;
import com.cyderex.rtx.validation.ValidatingForm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

public class CaptchaValidationRuleService extends PropertyValidationRuleService<ValidatingField>
		implements ContentAwareValidationRuleService {
	private final ImageCaptchaService captchaService;

	public CaptchaValidationRuleService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		Map<String, Object> properties = new HashMap<>();
		Element config = DescriptorHelper.getChild(descr, "Config", false, this);
		// Config is optional. Each non-blank attribute on it becomes a property of the same name,
		// such as width="120" or ignoreCase="true"; anything not given falls back to the
		// CaptchaSupport defaults.
		if (config != null) {
			for (Iterator<?> iterator = config.attributes().iterator(); iterator.hasNext();) {
				Attribute attribute = (Attribute) iterator.next();
				if (!StringUtils.isBlank(attribute.getValue())) {
					properties.put(attribute.getName(), attribute.getValue());
				}
			}
		}
		this.captchaService = CaptchaSupport.createImageCaptchaService(properties);
	}

	@Override
	public NextValidationPolicy validate(ValidatingField field) throws ValidationException {
		try {
			ValidatingForm form = field.getForm();
			HttpServletRequest request = (HttpServletRequest) form.getFormContext().get("HTTP_SERVLET_REQUEST");
			HttpSession session = request.getSession();
			String value = BeanHelper.asString(field.getValue());
			boolean validationOk = false;
			// A blank answer fails without consulting the service.
			if (!StringUtils.isBlank(value)) {
				String captchaId = new StringBuilder().append(session.getId()).append('.').append(getElementId())
						.toString();
				validationOk = CaptchaSupport.validateResponse(this.captchaService, captchaId, value);
			}

			if (!validationOk) {
				field.addError(getBundleKey());
				// After the error is added, a new challenge image replaces the old one in the
				// session, and SKIP is returned.
				CaptchaSupport.generateCaptchaImage(getElementId(), captchaService, form.getNavigationContext());
				return NextValidationPolicy.SKIP;
			}
		} catch (Exception e) {
			throw new ValidationException("Error occurred validating Captcha", e);
		}
		return NextValidationPolicy.CONTINUE;
	}

	@Override
	public void computeContent(NavigationContext context) throws RTXException {
		try {
			CaptchaSupport.generateCaptchaImage(getElementId(), captchaService, context);
		} catch (Exception e) {
			throw new RTXException("Error occurred computing Captcha image", e);
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		// Disposal empties this rule's captcha store. Any error while doing so is ignored, so
		// disposal always finishes.
		if (this.captchaService instanceof AbstractManageableCaptchaService) {
			try {
				((AbstractManageableCaptchaService) this.captchaService).emptyCaptchaStore();
			} catch (Throwable t) {
				// Nothing to do
			}
		}
	}

}
