/*
 * Keeps a form bean's field values in step with request parameters and exposes them, whole or per
 * slot, as output parameters. Unless the context is being restored, execute walks every field on
 * each request and refreshes refreshable fields from request parameters or configured defaults. It
 * then normalizes simple fields or rebuilds selection field content. executePartial does the same
 * for one field before computeParameterValue reads it. Multi-part values are stored as one string
 * or array joined by VALUES_SEPARATOR, and a slot index picks one part back out; localizeFields
 * writes locale-specific values and labels beside the stored ones.
 */
package com.cyderex.components.web.content;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.beans.ValueBean;
import com.cyderex.rtx.blob.Blobs;
import com.cyderex.rtx.components.FormField;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.web.mvc.form.FileProperty;

import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class FormService extends AbstractFormService {

	public FormService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);
	}
	
	/**
	 * Refreshes only the requested field first, so the returned value reflects this request. A
	 * name in slotMap yields one part of its field's value: with separator S, a stored value a S S
	 * c splits into a, empty and c, and slot index 1 gives the empty string, because
	 * splitPreserveAllTokens keeps empty parts and positions stay aligned. Array values go through
	 * extract instead. Other names resolve to a field: blob fields return the FileProperty
	 * preload, and anything else returns the raw bean property.
	 */
	public Object computeParameterValue(String outputParamName, NavigationContext context)
			throws RTXException {
		executePartial(context, outputParamName);
		FormBean formBean = getFormBean(context);
		if (formBean == null) {
			return null;
		}

		Field.Slot slot = slotMap.get(outputParamName);
		if (slot != null) {
			Object value = BeanHelper.getBeanProperty(formBean,
					fieldMap.get(slot.id).id, this);
			if (value == null) {
				return null;
			}
			if (value.getClass().isArray())
				return extract(
						BeanHelper.asStringArray(value), VALUES_SEPARATOR, slot.index);
			String[] values = StringUtils.splitPreserveAllTokens(BeanHelper.asString(value), VALUES_SEPARATOR);
			// An empty stored string splits into no tokens and gives null.
			return ArrayUtils.isEmpty(values) ? null : values[slot.index];
		}
		Field field = fieldMap.get(outputParamName);
		if (field == null) {
			return null;
		}
		if( field.isBlobField){
			return ((FileProperty) formBean.get(field.id)).getPreload();
		}
		return formBean.get(field.getId());
	}

	@Override
	public Object execute(NavigationContext context) throws RTXException {
		// While the context is being restored, the bean is left as it is.
		if (context.getBoolean(
				"com.cyderex.rtx.RESTORE_CONTEXT",
				Scope.REQUEST))
			return null;

		FormBean formBean = getFormBean(context);

		if (formBean != null) {
			for (FormField formField : fields) {
				Field field = (Field) formField;
				// Dispatch on fieldType: simple fields are normalized after an optional refresh,
				// both selection types get refreshMultiValueFieldContent after an optional
				// refresh, and fields of any other type are skipped.
				if ("Field".equals(field.fieldType)) {
					if (isFieldRefreshable(field, context))
						refreshField(formBean, field, context);
					normalizeSimpleFieldValue(formBean, field);

				} else if ("SelectionField".equals(field.fieldType)) {

					if (isFieldRefreshable(field, context))
						refreshSelectionField(formBean, field, context);

					refreshMultiValueFieldContent(formBean, field, context);

				} else if ("MultiSelectionField".equals(field.fieldType)) {

					if (isFieldRefreshable(field, context))
						refreshMultiSelectionField(formBean, field, context);

					refreshMultiValueFieldContent(formBean, field, context);
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Applies the same refresh and normalize steps as execute to the single field named
	 * outputParamName; selection content is not rebuilt here, and a name missing from fieldMap
	 * leaves the bean untouched.
	 */
	protected void executePartial(NavigationContext context,
			String outputParamName) throws RTXException {

		if (context.getBoolean(
				"com.cyderex.rtx.RESTORE_CONTEXT",
				Scope.REQUEST))
			return;

		FormBean formBean = getFormBean(context);

		if (formBean != null) {

			Field field = fieldMap.get(outputParamName);
			if (field != null) {
				if (isFieldRefreshable(field, context)) {
					if ("Field".equals(field.fieldType))
						refreshField(formBean, field, context);
					else if ("SelectionField".equals(field.fieldType))
						refreshSelectionField(formBean, field, context);
					else if ("MultiSelectionField".equals(field.fieldType))
						refreshMultiSelectionField(formBean, field, context);
				}
				// normalize should be always done
				if ("Field".equals(field.fieldType)) {
					normalizeSimpleFieldValue(formBean, field);
				}

			}
		}
	}
	
	
	/**
	 * Builds the value by appending each slot's request parameter, or the slot's own value when
	 * that parameter is null or empty; a slot with neither is skipped. Example: slots x and y,
	 * with request x=12 and y absent but defaulting to 30, give 1230.
	 */
	protected void refreshField(FormBean formBean, Field field,
			NavigationContext context) throws RTXException {

		StringBuffer buf = new StringBuffer();

		for (Field.Slot slot : field.slots) {
			String slotValue = StringUtils.defaultIfEmpty(
					context.getString(slot.id, Scope.REQUEST), slot.value);
			if (slotValue != null) {
				buf.append(slotValue);
			}
		}
		String newValue = removeNullParameterValues(buf.toString());
		// A blank result clears the field: a blob field's FileProperty is reset, and any other
		// field is set to null.
		if (!StringUtils.isBlank(newValue)) {
			if (field.isBlobField) {
				FileProperty fileProperty = (FileProperty) formBean
						.get(field.id);
				// The uploaded file is dropped unless the value contains ?field= and its text
				// after the last dot equals this field's id. For field photo, a value with ?field=
				// ending in .photo keeps the file; anything else clears it before the new preload
				// is set.
				if (newValue.indexOf("?field=") == -1
						|| !field.id.equals(StringUtils.substringAfterLast(
								newValue, "."))) {
					fileProperty.setClear(false);
					fileProperty.setFile(null);
				}
				fileProperty.setPreload(Blobs.of(newValue, this.getManager()));
			} else {
				formBean.set(field.id, newValue);
			}
		} else {
			if (field.isBlobField) {
				((FileProperty) formBean.get(field.id)).reset();
			} else {
				formBean.set(field.id, null);
			}
		}

	}

	/**
	 * With split output, joins each output slot's id plus _presel parameter with VALUES_SEPARATOR,
	 * treating a missing one as empty; two slots holding a and nothing give a followed by one
	 * separator. A result made only of separators, or the empty string from a single empty slot
	 * (containsOnly is true for empty text), falls back to field.value, or to null when that is
	 * empty. Without split output, a blank parameter falls back the same way.
	 */
	protected void refreshSelectionField(Object formBean, Field field,
			NavigationContext context) throws RTXException {
		String preSelectValue = "";

		if (field.splitOutput) {
			Iterator<Field.Slot> iter = field.outputSlots.iterator();
			while (iter.hasNext()) {
				String parameter = iter.next().id + "_presel";
				String value = context.getString(parameter, Scope.REQUEST);
				preSelectValue += StringUtils.defaultString(value);
				if (iter.hasNext())
					preSelectValue += VALUES_SEPARATOR;
			}
			if (StringUtils.containsOnly(preSelectValue, VALUES_SEPARATOR)) {
				preSelectValue = StringUtils.defaultIfEmpty(field.value, null);
			}
		} else {
			preSelectValue = context.getString(field.id
					+ "_presel", Scope.REQUEST);
			if (StringUtils.isBlank(preSelectValue))
				preSelectValue = StringUtils.defaultIfEmpty(field.value, null);
		}

		// Whatever is left blank after removeNullParameterValues is stored as null.
		preSelectValue = removeNullParameterValues(preSelectValue);
		if (!StringUtils.isBlank(preSelectValue)) {
			BeanHelper.setBeanProperty(formBean, field.id,
					preSelectValue, this);
		} else {
			BeanHelper.setBeanProperty(formBean, field.id, null, this);
		}
	}

	/**
	 * With split output, gathers the preselection from each output slot's id plus _presel array
	 * parameter, combined with concat. It then nulls every entry made only of separators, and if
	 * every entry is nulled the array becomes empty.
	 */
	protected void refreshMultiSelectionField(Object formBean, Field field,
			NavigationContext context) throws RTXException {

		String preSelectValues[] = ArrayUtils.EMPTY_STRING_ARRAY;

		if (field.splitOutput) {
			for (int i = 0; i < field.outputSlots.size(); i++) {
				String parameter = field.outputSlots.get(i).id + "_presel";
				String values[] = context
						.getStringArray(parameter, Scope.REQUEST);
				preSelectValues = i > 0 ? concat(preSelectValues, values,
						VALUES_SEPARATOR) : values;
			}

			boolean allNull = true;
			for (int i = 0; i < preSelectValues.length; i++) {
				preSelectValues[i] = removeNullParameterValues(preSelectValues[i]);
				if (StringUtils.containsOnly(preSelectValues[i],
						VALUES_SEPARATOR))
					preSelectValues[i] = null;
				else
					allNull = false;
			}

			if (allNull)
				preSelectValues = ArrayUtils.EMPTY_STRING_ARRAY;

		} else {
			preSelectValues = context.getStringArray(field.id + "_presel",
					Scope.REQUEST);
		}

		// An empty or missing preselection falls back to field.value split on the separator,
		// keeping empty parts.
		if (ArrayUtils.isEmpty(preSelectValues))
			preSelectValues = StringUtils.splitPreserveAllTokens(field.value, VALUES_SEPARATOR);

		// Null entries become empty strings so the stored array holds no nulls.
		if (!ArrayUtils.isEmpty(preSelectValues)) {
			for (int i = 0; i < preSelectValues.length; i++) {
				if (preSelectValues[i] == null)
					preSelectValues[i] = "";
			}
		}

		// The bean always ends up with an array, never null: either the preselection or an empty
		// one.
		if (!ArrayUtils.isEmpty(preSelectValues)
				&& !isNullParameterValue(preSelectValues)) {
			BeanHelper.setBeanProperty(formBean, field.id, preSelectValues, this);
		} else {
			BeanHelper.setBeanProperty(formBean, field.id, ArrayUtils.EMPTY_STRING_ARRAY,
					this);
		}
	}

	/**
	 * Resolves fieldName through fieldMap, then, if it is also a slot name, returns only that
	 * slot's part. A null value gives an empty array for multi-selection fields and null
	 * otherwise, and a blank value is returned unchanged rather than split. Blob fields go through
	 * getBlobData.
	 */
	public Object getFieldValue(FormBean formBean, String fieldName,
			NavigationContext context) throws RTXException {
		Field field = fieldMap.get(fieldName);
		if (field == null) {
			return null;
		}
		Object value = BeanHelper.getBeanProperty(formBean, field.id, this);
		if (slotMap.containsKey(fieldName)) {
			Field.Slot slot = slotMap.get(fieldName);
			if (value == null) {
				return "MultiSelectionField".equals(field.fieldType) ? ArrayUtils.EMPTY_STRING_ARRAY
						: null;
			}
			if (isBlank(value)) {
				return value;
			}
			if (value.getClass().isArray()) {
				return extract(BeanHelper.asStringArray(value),
						VALUES_SEPARATOR, slot.index);
			} else {
				String[] values = StringUtils.splitPreserveAllTokens(BeanHelper.asString(value), VALUES_SEPARATOR);
				return ArrayUtils.isEmpty(values) ? null : values[slot.index];
			}
		}
		if (field.isBlobField)
			return getBlobData(formBean, field.id);
		if (value == null && "MultiSelectionField".equals(field.fieldType)) {
			return ArrayUtils.EMPTY_STRING_ARRAY;
		}
		return value;
	}

	/**
	 * Only fields flagged isLocalizedField are touched. Simple fields get their localized value
	 * written to a separate property named by the field id plus _locale, leaving the stored value
	 * as it was. Selection fields instead have the label of each item under the field id plus
	 * ITEMS_SUFFIX replaced with the localized form of that item's value.
	 */
	public void localizeFields(FormBean formBean, Locale locale,
			NavigationContext context) throws RTXException {
		if (formBean == null) {
			return;
		}

		for (FormField formField : fields) {
			Field field = (Field) formField;
			if (!field.isLocalizedField)
				continue;

			if ("Field".equals(field.fieldType)) {
				String value = getLocalizedValue(
						BeanHelper.asString(BeanHelper.getBeanProperty(formBean,
								field.id, this)), locale, field);
				BeanHelper.setBeanProperty(formBean, field.id + "_locale", value,
						this);
			} else {
				ValueBean[] items = BeanHelper
						.asArray(BeanHelper.getBeanProperty(formBean, field.id
								+ ITEMS_SUFFIX, this), ValueBean.class);
				for (ValueBean item : items) {
					item
							.setLabel(getLocalizedValue(item
									.getValue(), locale, field));
				}
			}
		}
	}

}
