/*
 * Base for form view components: the constructor reads every child of FormFields in the descriptor
 * into a Field with its Slots and indexes fields and slots by id, and subclasses use the helpers
 * to read request values. The helpers turn those values into bean content. Refresh decisions come
 * from request keys prefixed with the service id: formRefreshRequired and parameterRefreshRequired
 * feed getFieldStatus and refreshMultiValueFieldContent. Multi-value slot data is joined and split
 * with the "|" separator, and the "$$NULL$$" marker is stripped from built values.
 */
package com.cyderex.components.web.content;

import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.EmptyBlob;
import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.beans.ValueBean;
import com.cyderex.rtx.blob.Blobs;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.components.FormField;
import com.cyderex.rtx.components.ViewComponentService;
import com.cyderex.rtx.context.FormContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.rtx.localization.ValueLocalizer;
import com.cyderex.web.mvc.form.FileProperty;
import com.cyderex.web.mvc.form.UploadedBlob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.springframework.web.multipart.MultipartFile;

public abstract class AbstractFormService extends AbstractService implements ViewComponentService, FormAwareService {

	protected static String BLOB_CLEAR_SUFFIX = ".clear";
	protected static String BLOB_PRELOAD_SUFFIX = ".preload";
	/**
	 * Joins slot values and static slot lists; it is passed to StringUtils split methods as a set
	 * of separator characters.
	 */
	protected static String VALUES_SEPARATOR = "|";
	protected static String ITEMS_SUFFIX = "Items";
	protected static String CHECKED_SUFFIX = "Checked";
	protected static String KEY_FIELD_ID = "key";

	protected static final String LOCALE_SUFFIX = "_locale";
	protected static final String PRESEL_SUFFIX = "_presel";

	/**
	 * Fields in descriptor order, unmodifiable after construction.
	 */
	protected final List<FormField> fields;
	/**
	 * Keyed by field id and also by every slot id, each pointing to its owning field; a later put
	 * with the same id replaces the earlier entry.
	 */
	protected final Map<String, Field> fieldMap;
	/**
	 * Slot id to slot, across all fields.
	 */
	protected final Map<String, Field.Slot> slotMap;

	protected AbstractFormService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);

		Map<String, Field> tempFieldMap = new HashMap<String, Field>();
		Map<String, Field.Slot> tempSlotMap = new HashMap<String, Field.Slot>();
		List<FormField> tempFields = new ArrayList<FormField>();

		// Each direct child element of FormFields becomes one field, whatever its element name;
		// createField lets subclasses supply a Field subclass.
		Iterator<?> iter = descr.selectNodes("FormFields/*").iterator();
		while (iter.hasNext()) {
			Element fieldElement = (Element) iter.next();
			Field field = createField(fieldElement);
			tempFields.add(field);
			tempFieldMap.put(field.id, field);

			for (Iterator<Field.Slot> iterator = field.slots.iterator(); iterator.hasNext();) {
				Field.Slot slot = iterator.next();
				tempFieldMap.put(slot.id, field);
				tempSlotMap.put(slot.id, slot);
			}
		}

		// Maps and list are built in temporaries first so the final fields can be assigned once,
		// as read-only views.
		this.fieldMap = Collections.unmodifiableMap(tempFieldMap);
		this.slotMap = Collections.unmodifiableMap(tempSlotMap);
		this.fields = Collections.unmodifiableList(tempFields);
	}

	public List<FormField> getFields() {
		return this.fields;
	}

	public FormField getFieldById(String fieldId) {
		return this.fieldMap.get(fieldId);
	}

	/**
	 * Same lookup as getFieldById, so a slot id also resolves to its field here.
	 */
	public FormField getField(String id) {
		return this.fieldMap.get(id);
	}

	protected Field createField(Element fieldElement) throws RTXException {
		return new Field(fieldElement, this);
	}

	/**
	 * True when the value's string form equals RTXConstants.IGNORE_PARAM_VALUE; callers then
	 * preserve the existing content instead of rebuilding it.
	 */
	protected final boolean isRedirectValue(Object value) {
		return RTXConstants.IGNORE_PARAM_VALUE.equals(BeanHelper.asString(value));
	}

	protected final boolean isBlank(Object value) {
		return value == null || "".equals(value);
	}

	protected final boolean isNullParameterValue(Object value) {
		return "$$NULL$$".equals(BeanHelper.asString(value));
	}

	/**
	 * An exact "$$NULL$$" becomes null, while any other string has every occurrence of the marker
	 * removed, so "a$$NULL$$b" gives "ab".
	 */
	protected final String removeNullParameterValues(String value) {
		if (value != null) {
			return "$$NULL$$".equals(value) ? null : StringUtils.remove(value, "$$NULL$$");
		}

		return null;
	}

	/**
	 * Anything that is not a MultipartFile counts as no file, as does an upload whose original
	 * filename is blank.
	 */
	protected final boolean isNullFormFile(Object value) {
		if (value instanceof MultipartFile) {
			return StringUtils.isBlank(((MultipartFile) value).getOriginalFilename());
		} else {
			return true;
		}
	}

	/**
	 * Returns null after logging a warning when the request scope holds no page form bean, so
	 * callers must handle null.
	 */
	protected final FormBean getFormBean(NavigationContext context) {
		Object formBean = context.get("com.cyderex.rtx.PAGE_FORM_BEAN", Scope.REQUEST);
		if (formBean == null) {
			logWarning("Could not find the form bean: the page context does not include an object addressed by the key 'com.cyderex.rtx.PAGE_FORM_BEAN'");
			return null;
		} else {
			return (FormBean) formBean;
		}
	}

	/**
	 * A form-wide refresh is signalled by the request context containing the key "<service
	 * id>.refresh-form-all", regardless of its value.
	 */
	public boolean formRefreshRequired(NavigationContext context) {
		return context.getRequestContext().containsKey(this.getId() + ".refresh-form-all");
	}

	/**
	 * A form-wide refresh forces every parameter; otherwise the parameter must be in the Set
	 * stored in request scope under "<service id>.refresh-form".
	 */
	public boolean parameterRefreshRequired(String paramName, NavigationContext context) {
		if (this.formRefreshRequired(context)) {
			return true;
		} else {
			Set<?> renewedInputs = (Set<?>) context.get(this.getId() + ".refresh-form", Scope.REQUEST);
			if (renewedInputs != null && renewedInputs.contains(paramName)) {
				return true;
			} else {
				return false;
			}
		}
	}

	protected Blob getBlobData(FormBean formBean, String fieldId) throws RTXException {
		return this.getBlobData(formBean, "", fieldId);
	}

	/**
	 * Four outcomes: null when the bean has no property, EmptyBlob when the clear flag is set, an
	 * UploadedBlob when a file was sent, else a blob built from the preload value. The upload path
	 * is page id, optional qualifier and field id, so page "p1" with qualifier "q" and field "f"
	 * gives "p1.q.f", and an empty qualifier gives "p1.f".
	 */
	protected Blob getBlobData(FormBean formBean, String fieldQualifier, String fieldId) throws RTXException {
        FileProperty fileProperty = (FileProperty) formBean.get(fieldId);
        if (fileProperty == null) {
            return null;
        } else if (fileProperty.isClear()) {
            return EmptyBlob.INSTANCE;
        } else if (fileProperty.getFile() != null) {
            FormContext formContext = formBean.getFormContext();
            ModuleContext mc = (ModuleContext) formContext.get("mc");
            String pageId = BeanHelper.asString(formContext.get("com.cyderex.rtx.PAGE"));
            if (!StringUtils.isBlank(fieldQualifier)) {
                fieldQualifier += '.';
            }
            String fieldPath = pageId + '.' + fieldQualifier + fieldId;
            MultipartFile file = fileProperty.getFile();
            return new UploadedBlob(file, fieldPath, mc, getManager());
        } else {
            return Blobs.of(fileProperty.getPreload(), getManager());
        }
    }

	/**
	 * Pairs entries by index into strings joined by separator; a one-element array is repeated on
	 * every row and a shorter array is padded with "". Example: ["a","b","c"] and ["x"] with "|"
	 * give ["a|x","b|x","c|x"]; ["a","b"] and ["x","y","z"] give ["a|x","b|y","|z"].
	 */
	protected final String[] concat(String[] array1, String[] array2, String separator) {
		if (array1 == null)
			array1 = ArrayUtils.EMPTY_STRING_ARRAY;
		if (array2 == null)
			array2 = ArrayUtils.EMPTY_STRING_ARRAY;

		String[] result = new String[Math.max(array1.length, array2.length)];
		for (int i = 0; i < result.length; i++) {
			String v1 = array1.length == 1 ? array1[0] : (i < array1.length ? array1[i] : "");
			String v2 = array2.length == 1 ? array2[0] : (i < array2.length ? array2[i] : "");

			result[i] = StringUtils.defaultString(v1) + separator + StringUtils.defaultString(v2);
		}

		return result;
	}

	/**
	 * Inverse of concat: picks token index from each entry split on separator, keeping empty
	 * tokens. With index 1, "a|b" gives "b" and "c" gives null; a blank entry is returned
	 * unchanged.
	 */
	protected final String[] extract(String[] values, String separator, int index) {
		if (ArrayUtils.isEmpty(values))
			return ArrayUtils.EMPTY_STRING_ARRAY;

		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			String[] iValues = StringUtils.splitPreserveAllTokens(values[i], separator);
			if (!ArrayUtils.isEmpty(iValues) && iValues.length > index) {
				result[i] = iValues[index];
			} else {
				result[i] = StringUtils.isBlank(values[i]) ? values[i] : null;
			}
		}

		return result;
	}

	/**
	 * Pattern lookup is skipped for boolean fields; if no localizer exists for the generic type or
	 * localizing throws, the input value is returned as is.
	 */
	protected String getLocalizedValue(String value, Locale locale, Field field) throws RTXException {
		String genericType = getManager().getLocalizationService().getGenericType(field.type);
		String pattern = field.isBooleanField ? null : getManager().getLocalizationService().getPattern(
				field.type, locale);

		ValueLocalizer localizer = LocalizationHelper.getLocalizer(genericType);
		if (localizer != null) {
			try {
				value = localizer.localize(value, locale, pattern);
			} catch (RTXException e) {
			}
		}

		return value;
	}

	/**
	 * Converts the array in place and returns the same array; if the localizer throws partway,
	 * entries already converted keep their new value and the rest keep their input.
	 */
	protected String[] getLocalizedValues(String[] values, Locale locale, Field field) throws RTXException {
		String genericType = getManager().getLocalizationService().getGenericType(field.type);
		String pattern = field.isBooleanField ? null : getManager().getLocalizationService().getPattern(
				field.type, locale);

		ValueLocalizer localizer = LocalizationHelper.getLocalizer(genericType);
		if (localizer != null) {
			try {
				for (int i = 0; i < values.length; i++) {
					values[i] = localizer.localize(values[i], locale, pattern);
				}
			} catch (RTXException e) {
			}
		}

		return values;
	}

	/**
	 * Builds the "<field id>Items" bean property as ValueBeans from slot values, taken from
	 * request parameters or, when a slot has none, from the slot's static "|"-separated value. A
	 * redirect value in any slot leaves the property untouched. The property is rebuilt only on
	 * refresh or when it is empty.
	 */
	protected void refreshMultiValueFieldContent(Object formBean, Field field, NavigationContext context) throws RTXException {
		String[][] slotValues = new String[field.slots.size()][];

		boolean refresh = this.formRefreshRequired(context);
		boolean allNullParameters = true;
		int length = 0;
		for (int i = 0; i < field.slots.size(); i++) {
			Field.Slot slot = field.slots.get(i);

			slotValues[i] = context.getStringArray(slot.id, Scope.REQUEST);
			if (ArrayUtils.isEmpty(slotValues[i]) && !"".equals(slot.value)) {
				slotValues[i] = StringUtils.splitPreserveAllTokens(slot.value, VALUES_SEPARATOR);
			} else if (this.isRedirectValue(slotValues[i])) {
				return;
			}

			// A slot's own refresh request counts only if that slot feeds the output or the label.
			if (parameterRefreshRequired(slot.id, context)) {
				refresh |= slot.output | slot.label;
			}

			allNullParameters = allNullParameters && this.isNullParameterValue(slotValues[i]);
			length = Math.max(length, slotValues[i].length);
		}
		// When every slot carries the null marker there are no rows at all.
		if (allNullParameters)
			length = 0;

		String itemsFieldName = field.id + ITEMS_SUFFIX;
		Object[] oldItems = BeanHelper.asObjectArray(BeanHelper.getBeanProperty(formBean, itemsFieldName, this));
		if (refresh || ArrayUtils.isEmpty(oldItems)) {
			// single values are repeated on every row
			if (length > 1) {
				for (int index = 0; index < field.slots.size(); index++) {
					if (slotValues[index].length == 1) {
						String value = slotValues[index][0];
						slotValues[index] = new String[length];
						for (int row = 0; row < length; row++) {
							slotValues[index][row] = value;
						}
					}
				}
			}

			// Each row joins output slots into the value and label slots into the label. Example:
			// output slot ["1","2"] and label slot ["x"] expand to rows (1,x) and (2,x); with
			// splitOutput, output slots ["1"] and ["a"] build "|1|a", trimmed to "1|a".
			ValueBean[] items = new ValueBean[length];
			for (int item = 0; item < length; item++) {
				StringBuffer outputBuffer = new StringBuffer();
				StringBuffer labelBuffer = new StringBuffer();
				for (int slotIndex = 0; slotIndex < field.slots.size(); slotIndex++) {
					Field.Slot slot = field.slots.get(slotIndex);
					String value = item < slotValues[slotIndex].length ? slotValues[slotIndex][item] : "";

					if (slot.output) {
						if (field.splitOutput) {
							outputBuffer.append(VALUES_SEPARATOR);
						}
						outputBuffer.append(StringUtils.defaultString(value));
					}
					if (slot.label) {
						labelBuffer.append(StringUtils.defaultString(value));
					}
				}

				// Strips the leading separator that splitOutput puts before the first output slot.
				int offset = field.splitOutput ? VALUES_SEPARATOR.length() : 0;
				String value = removeNullParameterValues(outputBuffer.substring(offset));
				String label = removeNullParameterValues(labelBuffer.toString());
				items[item] = new ValueBean(value, label);
			}

			// A single row whose label equals the field's emptyValue means the field has no real
			// selection, so the list is cleared.
			if (items.length == 1 && !StringUtils.isEmpty(field.emptyValue) && field.emptyValue.equals(items[0].getLabel())) {
				items = new ValueBean[0];
			}

			BeanHelper.setBeanProperty(formBean, itemsFieldName, items, this);
		}
	}

	protected boolean isFieldRefreshable(Field field, NavigationContext context) {
		return getFieldStatus(field, context) == Field.STATUS_REFRESHABLE ? true : false;
	}

	/**
	 * Checks slots in order and returns on the first one that is redirected (preserved) or asked
	 * to refresh (refreshable), so slot order decides ties. Selection fields check "<id>_presel"
	 * parameters, one per output slot with splitOutput or one for the field otherwise. Anything
	 * else is unchanged.
	 */
	protected int getFieldStatus(Field field, NavigationContext context) {
		if (Field.TYPE_FIELD.equals(field.fieldType)) {
			// A plain field without slots can only follow a form-wide refresh.
			if (field.slots.isEmpty() && formRefreshRequired(context)) {
				return Field.STATUS_REFRESHABLE;
			}
			for (Field.Slot slot : field.slots) {
				if (isRedirectValue(context.get(slot.id, Scope.REQUEST))) {
					return Field.STATUS_PRESERVED;
				}
				if (parameterRefreshRequired(slot.id, context)) {
					return Field.STATUS_REFRESHABLE;
				}
			}
		} else if (Field.TYPE_SELECTION_FIELD.equals(field.fieldType)
				|| Field.TYPE_MULTI_SELECTION_FIELD.equals(field.fieldType)) {
			if (field.splitOutput) {
				for (Field.Slot slot : field.outputSlots) {
					String parameter = slot.id + PRESEL_SUFFIX;
					if (isRedirectValue(BeanHelper.asString(context.get(parameter, Scope.REQUEST)))) {
						return Field.STATUS_PRESERVED;
					}
					if (parameterRefreshRequired(parameter, context)) {
						return Field.STATUS_REFRESHABLE;
					}
				}
			} else {
				if (isRedirectValue(context.get(field.id + PRESEL_SUFFIX, Scope.REQUEST))) {
					return Field.STATUS_PRESERVED;
				}
				if (parameterRefreshRequired(field.id + PRESEL_SUFFIX, context)) {
					return Field.STATUS_REFRESHABLE;
				}
			}
		}

		return Field.STATUS_UNCHANGED;
	}

	/**
	 * Boolean fields are rewritten to the string "true" or "false"; blob fields have their clear
	 * flag reset so a previous clear request does not carry over.
	 */
	protected void normalizeSimpleFieldValue(Object bean, Field field) throws RTXException {
		if (field.isBooleanField) {
			String value = (String) BeanHelper.getBeanProperty(bean, field.id, this);
			BeanHelper.setBeanProperty(bean, field.id, Boolean.toString(LocalizationHelper.toBoolean(value)), this);
		} else if (field.isBlobField) {
			((FileProperty) BeanHelper.getBeanProperty(bean, field.id, this)).setClear(false);
		}
	}

	/**
	 * One form field parsed from a descriptor element; the element name ("Field",
	 * "SelectionField", "MultiSelectionField") becomes fieldType and drives getFieldStatus.
	 */
	protected static class Field implements FormField {

		public static final int STATUS_REFRESHABLE = 1;
		public static final int STATUS_PRESERVED = 2;
		public static final int STATUS_UNCHANGED = -1;

		public static final String TYPE_FIELD = "Field";
		public static final String TYPE_SELECTION_FIELD = "SelectionField";
		public static final String TYPE_MULTI_SELECTION_FIELD = "MultiSelectionField";

		public final String fieldType;

		public final String id;
		public final String indexedListProperty;

		public final String name;
		public final String type;

		public final boolean localized;
		public final boolean splitOutput;
		public final boolean isLocalizedField;

		public final List<Slot> slots;
		public final List<Slot> outputSlots;

		public final String value;
		public final String emptyValue;

		public final FormAwareService service;

		public final boolean isBlobField;
		public final boolean isBooleanField;

		private final Map<String, Slot> fieldSlotMap = new HashMap<String, Slot>();

		protected Field(Element fieldElement, FormAwareService service) {
			this.fieldType = fieldElement.getName();
			this.id = fieldElement.attributeValue("id");
			this.indexedListProperty = StringUtils.defaultIfEmpty(fieldElement.attributeValue("indexedListProperty"), null);
			this.name = fieldElement.valueOf("@name");
			// A non-empty subType wins over type; isBlobField and isBooleanField below still test
			// only the type attribute.
			this.type = StringUtils.defaultIfEmpty(fieldElement.attributeValue("subType"), fieldElement
					.attributeValue("type"));
			// localized is limited to plain "Field" elements, while isLocalizedField reflects the
			// attribute for any field type.
			this.localized = "true".equals(fieldElement.attributeValue("localized"))
					&& TYPE_FIELD.equals(this.fieldType);
			this.isLocalizedField = "true".equals(fieldElement.attributeValue("localized"));
			this.value = StringUtils.defaultIfEmpty(fieldElement.valueOf("@value"), null);
			this.splitOutput = "true".equals(fieldElement.attributeValue("splitOutput"));
			this.isBlobField = "blob".equals(fieldElement.attributeValue("type"));
			this.isBooleanField = "boolean".equals(fieldElement.attributeValue("type"));
			this.service = service;

			int index = 0;
			List<Slot> tempSlots = new ArrayList<Slot>();
			List<Slot> tempOutputSlots = new ArrayList<Slot>();
			String tempEmptyValue = "";
			boolean allStatic = true, allSingle = true;
			for (Iterator<?> iterator = fieldElement.elementIterator("Slot"); iterator.hasNext();) {
				Element slotElement = (Element) iterator.next();
				String slotId = slotElement.attributeValue("id");
				String value = slotElement.attributeValue("value", "");
				boolean outputSlot = "true".equals(slotElement.attributeValue("output"));
				boolean labelSlot = "true".equals(slotElement.attributeValue("label"));
				// With splitOutput, output slots get consecutive indexes 0, 1, 2 in document
				// order; all other slots get -1.
				int slotIndex = this.splitOutput && outputSlot ? index++ : -1;

				Slot slot = new Slot(slotId, value, labelSlot, outputSlot, slotIndex);
				tempSlots.add(slot);
				if (outputSlot) {
					tempOutputSlots.add(slot);
				}

				// emptyValue is the concatenation of all slot static values, kept only if none
				// contains "|" and at least one slot has no static value; otherwise it is "".
				allStatic &= !StringUtils.isEmpty(slot.value);
				allSingle &= !StringUtils.contains(slot.value, VALUES_SEPARATOR);
				tempEmptyValue += slot.value;

				this.fieldSlotMap.put(slotId, slot);
			}
			this.slots = Collections.unmodifiableList(tempSlots);
			this.outputSlots = Collections.unmodifiableList(tempOutputSlots);
			this.emptyValue = allSingle && !allStatic ? tempEmptyValue : "";
		}

		public String getId() {
			return this.id;
		}

		public String getName() {
			return this.name;
		}

		public String getType() {
			return this.type;
		}

		public boolean isLocalized() {
			return this.localized;
		}

		public String getIndexedListProperty() {
			return this.indexedListProperty;
		}

		public FormAwareService getFormAwareService() {
			return this.service;
		}

		public Slot getSlot(String slotId) {
			return this.fieldSlotMap.get(slotId);
		}

		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer(this.name);
			buf.append("[" + this.fieldType + "]");
			buf.append("[id:" + this.id + "]");
			buf.append("[type:" + this.type + "]");
			return buf.toString();
		}

		/**
		 * One column of a field: request parameter id, optional static value, and whether it feeds
		 * the label and/or the output.
		 */
		public static class Slot {

			public final String id;
			public final String value;
			public final boolean label;
			public final boolean output;
			public final int index;

			public Slot(String id, String value, boolean label, boolean output, int index) {
				this.id = id;
				this.value = value;
				this.label = label;
				this.output = output;
				this.index = index;
			}

			@Override
			public String toString() {
				StringBuffer buf = new StringBuffer(this.id);
				buf.append("[value:" + this.value + "]");
				buf.append("[label:" + this.label + ", output:" + this.output + "]");
				return buf.toString();
			}

		}

	}

}
