// Stand-in for the platform's form validation (host side): runs rules on the fields of a page form bean.
package com.cyderex.rtx.validation;

import com.cyderex.data.blob.Blob;
import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidatingProperty;
import com.cyderex.data.validation.ValidationError;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.components.FormField;
import com.cyderex.rtx.context.FormContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.rtx.localization.LocalizationService;
import com.cyderex.rtx.localization.ValueLocalizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A page form under validation: the form bean's properties are its fields. A field's value is its
 * input delocalized to the field's type when its FormField has a localized type (else the input
 * itself); errors of the form and of its fields are collected in {@link #getErrors()}.
 */
public class FormValidator implements ValidatingForm {

	/** Request key of the servlet request, also put in the form context. */
	public static final String HTTP_SERVLET_REQUEST = "HTTP_SERVLET_REQUEST";

	/** Request key of the form's locale (a Locale or text such as "de_DE"); default: the application's. */
	public static final String LOCALE = "com.cyderex.rtx.LOCALE";

	private final FormBean bean;

	private final FormAwareService service;

	private final NavigationContext context;

	private final Locale locale;

	private final List<ValidationError> errors = new ArrayList<ValidationError>();

	private final List<NextValidationPolicy> rowPolicies = new ArrayList<NextValidationPolicy>();

	private FormValidator page; // for a row of a multiple form: the page form (its other properties)

	public FormValidator(FormBean bean, FormAwareService service, NavigationContext context, Locale locale) {
		this.bean = bean;
		this.service = service != null ? service : new BeanFormService(bean);
		this.context = context;
		this.locale = locale;
		if (bean.getFormContext().get(HTTP_SERVLET_REQUEST) == null) {
			bean.getFormContext().set(HTTP_SERVLET_REQUEST, context.get(HTTP_SERVLET_REQUEST, Scope.REQUEST));
		}
	}

	/**
	 * The form of a request as the host builds it: the request's page form bean (request key
	 * com.cyderex.rtx.PAGE_FORM_BEAN), else a form bean holding the request parameters (text values and uploads),
	 * with the given form service, or one whose fields are the bean's properties when null.
	 */
	public static FormValidator forRequest(NavigationContext context, FormAwareService service) throws RTXException {
		FormBean bean = (FormBean) context.get(RTXConstants.PAGE_FORM_BEAN, Scope.REQUEST);
		if (bean == null) {
			bean = new FormBean();
			for (Map.Entry<Object, Object> e : context.getRequestContext().asMap().entrySet()) {
				if (e.getValue() instanceof String || e.getValue() instanceof String[] || e.getValue() instanceof Blob) {
					bean.set(String.valueOf(e.getKey()), e.getValue());
				}
			}
		}
		Object l = context.get(LOCALE, Scope.REQUEST);
		Locale locale = l instanceof Locale ? (Locale) l : l != null ? org.apache.commons.lang.LocaleUtils
				.toLocale(String.valueOf(l)) : context.getManager().getLocalizationService().getDefaultLocale();
		return new FormValidator(bean, service, context, locale);
	}

	/**
	 * Runs a rule as the host does: a form rule on the form, a property rule on the field its
	 * "element" attribute names. Returns the rule's policy.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public NextValidationPolicy validate(ValidationRuleService rule) throws ValidationException {
		if (rule instanceof PropertyValidationRuleService) {
			FormField formField = service.getFieldById(rule.getElementId());
			Object rows = formField == null || formField.getIndexedListProperty() == null ? null : bean.get(formField
					.getIndexedListProperty());
			if (page == null && rows instanceof List) { // a field of a multiple form: validated row by row
				for (Object row : (List<?>) rows) {
					FormValidator rowForm = new FormValidator((FormBean) row, service, context, locale);
					rowForm.page = this;
					rowPolicies.add(rowForm.validate(rule));
					errors.addAll(rowForm.getErrors());
				}
				return rowPolicies.contains(NextValidationPolicy.CONTINUE) ? NextValidationPolicy.CONTINUE
						: NextValidationPolicy.SKIP;
			}
			ValidatingField field = getElementById(rule.getElementId());
			if (field == null) {
				throw new ValidationException("No field '" + rule.getElementId() + "' for rule " + rule.getId());
			}
			return rule.validate(field);
		}
		return rule.validate(this);
	}

	/** The policy on each row when the last rule ran on the rows of a multiple form, else empty. */
	public List<NextValidationPolicy> getRowPolicies() {
		return rowPolicies;
	}

	/** The errors added so far, on the form (element id null) and on its fields. */
	public List<ValidationError> getErrors() {
		return errors;
	}

	public FormBean getFormBean() {
		return bean;
	}

	public FormContext getFormContext() {
		return bean.getFormContext();
	}

	public NavigationContext getNavigationContext() {
		return context;
	}

	public FormAwareService getValidatingFormAwareService() {
		return service;
	}

	public ValidatingField getElementById(String id) {
		if (id == null || (service.getFieldById(id) == null && !bean.getFormProperties().containsKey(id))) {
			return page != null ? page.getElementById(id) : null;
		}
		return new Field(id);
	}

	public ValidationError addError(String key) {
		ValidationError error = new ValidationError(null, key);
		errors.add(error);
		return error;
	}

	public Locale getLocale() {
		return locale;
	}

	private class Field implements ValidatingField {
		private final String id;

		Field(String id) {
			this.id = id;
		}

		public ValidatingForm getForm() {
			return FormValidator.this;
		}

		public FormAwareService getFormAwareService() {
			return service;
		}

		public Object[] getValues() {
			return BeanHelper.asObjectArray(bean.get(id));
		}

		public String getInputValue() {
			return BeanHelper.asString(bean.get(id));
		}

		public Object getValue() {
			Object value = bean.get(id);
			if (value instanceof String[] && ((String[]) value).length <= 1) {
				value = BeanHelper.asString(value);
			}
			FormField f = service.getFieldById(id);
			if (value instanceof String && f != null && f.getType() != null) {
				try {
					LocalizationService ls = context.getManager().getLocalizationService();
					String generic = ls.getGenericType(f.getType());
					ValueLocalizer localizer = LocalizationHelper.getLocalizer(generic);
					if (localizer != null) {
						return localizer.delocalize((String) value, locale, ls.getPattern(generic, locale));
					}
				} catch (Exception e) {
					// the input does not parse: the value stays the input
				}
			}
			return value;
		}

		public void setValue(Object value) {
			bean.set(id, value);
		}

		public boolean hasRawValue() {
			return true;
		}

		public Object getRawValue() {
			return getInputValue();
		}

		public String getName() {
			FormField f = service.getFieldById(id);
			return f != null && f.getName() != null ? f.getName() : id;
		}

		public ValidatingProperty getElementById(String otherId) {
			return FormValidator.this.getElementById(otherId);
		}

		public ValidationError addError(String key) {
			ValidationError error = new ValidationError(id, key);
			errors.add(error);
			return error;
		}

		@Override
		public String toString() {
			return id + "=" + getInputValue();
		}
	}

	/** A form whose fields are the properties of its bean (untyped). */
	private static class BeanFormService implements FormAwareService {
		private final FormBean bean;

		BeanFormService(FormBean bean) {
			this.bean = bean;
		}

		public String getId() {
			return "form";
		}

		public List<FormField> getFields() {
			List<FormField> list = new ArrayList<FormField>();
			for (String id : bean.getFormProperties().keySet()) {
				list.add(getFieldById(id));
			}
			return list;
		}

		public FormField getFieldById(final String id) {
			if (!bean.getFormProperties().containsKey(id)) {
				return null;
			}
			final FormAwareService owner = this;
			return new FormField() {
				public String getId() {
					return id;
				}

				public String getName() {
					return id;
				}

				public String getType() {
					return null;
				}

				public boolean isLocalized() {
					return false;
				}

				public String getIndexedListProperty() {
					return null;
				}

				public FormAwareService getFormAwareService() {
					return owner;
				}
			};
		}

		public Object getFieldValue(FormBean form, String fieldId, NavigationContext context) {
			return form.get(fieldId);
		}

		public void localizeFields(FormBean form, Locale locale, NavigationContext context) {
		}
	}
}
