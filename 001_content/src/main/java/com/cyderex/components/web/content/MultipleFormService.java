/*
 * Keeps a list of row beans, stored on the page form bean under this service's id, in step with
 * the request. The constructor collects the request parameters whose array lengths decide the row
 * count, and it also records the key field and the boolean fields. execute sizes and pads the
 * list, then runs processKeys and processFields, trims trailing empty rows within minLength, and
 * calls updateKeys. It then writes the list and its size back to the form bean. getFieldValue and
 * localizeFields later read that stored list to expose per-row values and localized labels.
 */
package com.cyderex.components.web.content;

import com.cyderex.components.web.content.AbstractFormService.Field.Slot;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.beans.ValueBean;
import com.cyderex.rtx.blob.Blobs;
import com.cyderex.rtx.components.FormField;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.web.mvc.form.FileProperty;
import com.cyderex.web.mvc.form.RowBeanList;

import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class MultipleFormService extends AbstractFormService {
	/**
	 * Status values returned by processKeys and read by updateKeys: GENERATE_FAKE numbers every
	 * row, while PRESERVED keeps the keys already on the rows.
	 */
	protected static final int KEY_STATUS_GENERATE_FAKE = 1;
	protected static final int KEY_STATUS_PRESERVED = 2;
	
	/**
	 * Appended to the service id to name the form bean property that holds the final row count.
	 */
	protected static String DATASIZE_SUFFIX = "DataSize";
	/**
	 * Row property set to Boolean.TRUE when the row's key was generated by updateKeys;
	 * isRowBeanEmpty ignores the key of such rows.
	 */
	protected static String FAKE_KEY_FLAG = "fakeKey";
	
	/**
	 * Is -1 when MinLength is absent or not a number; any value of zero or below disables padding
	 * and lets every trailing empty row be removed.
	 */
	protected final int minLength;
	
	private Set<String> inputParameters; // the parameters to check for a change in the number of rows
	protected Field keyField; // the definition of the key field
	private Set<String> booleanFields; // the fields of type boolean field (checked needed)
	
	public MultipleFormService(String id, RTXManager manager, Element descr)
			throws RTXException {
		super(id, manager, descr);
		this.minLength = NumberUtils.toInt(DescriptorHelper.getChildValue(descr, "MinLength", false, this), -1);
		
		this.inputParameters = new HashSet<String>();
		this.booleanFields = new HashSet<String>();
		Iterator<FormField> iter = this.fields.iterator();
		while (iter.hasNext()) {
			Field field = (Field)iter.next();
			// Key slots are read as "<service id>.<slot id>", plain field slots by slot id, and
			// selection fields by "_presel" names (one per output slot when splitOutput is set).
			if (KEY_FIELD_ID.equals(field.id)) {
				this.keyField = field;
				for (Slot slot : keyField.slots) {
					this.inputParameters.add(getId() + "." + slot.id);
				}
			} else if ("Field".equals(field.fieldType)) {
				for (Slot slot : field.slots) {
					this.inputParameters.add(slot.id);
				}
			} else if ("SelectionField".equals(field.fieldType)) {
				if (field.splitOutput) {
					for (Slot slot : field.outputSlots) {
						this.inputParameters.add(slot.id + "_presel");
					}
				} else {
					this.inputParameters.add(field.id + "_presel");
				}
			}
			if (field.isBooleanField) {
				booleanFields.add(field.id);
			}
		}
	}
	
	public Object computeParameterValue(String outputParamName,
			NavigationContext context) throws RTXException {
		return null;
	}

	public Object execute(NavigationContext context) throws RTXException {
		// While the context is being restored, the form bean is left as it is.
		if (context.getBoolean("com.cyderex.rtx.RESTORE_CONTEXT", Scope.REQUEST)) {
			return null;
		}
		
		
		Object formBean = context.get("com.cyderex.rtx.PAGE_FORM_BEAN", Scope.REQUEST);
		if (formBean == null) {
			this.logWarning("Could not find the form bean: the page context does not include an object addressed by the key 'com.cyderex.rtx.PAGE_FORM_BEAN'");
			
			
			return null;
		}
		int size = -1; // expected future number of rows
		boolean redirect = false;
		// size becomes the length of the longest counted array, so a=["x","y","z"] and b=["p"]
		// give 3; once any redirect value is seen the flag stays set, and arrays met after that
		// count only if they hold the null-parameter value.
		for (Iterator<String> iter = this.inputParameters.iterator(); iter.hasNext();) {
			String inputParameter = iter.next();
			Object parameterValue = context.get(inputParameter, Scope.REQUEST);
			if (parameterValue != null) {
				String[] values = BeanHelper.asStringArray(parameterValue);
				redirect |= isRedirectValue(values);
				if (redirect && !isNullParameterValue(values)) {
					continue;
				}
				size = Math.max(size, values.length); 
			}
		}
		
		RowBeanList data = (RowBeanList)BeanHelper.getBeanProperty(formBean, this.getId(), this);
		// A form refresh discards the existing rows, except when a redirect value was seen.
		if (!redirect && formRefreshRequired(context)) {
			data.clear();
		}
		// In refresh mode, a shorter parameter array does not shrink the list, and the current row
		// count is used instead.
		if (size < data.size() && context.getBoolean("REFRESH_FORM_BEAN_MODE", Scope.REQUEST)) {
			size = -1;
		}
		// With 5 rows and size 3, rows are truncated to 3; when no parameter gave a positive
		// length, the current row count is kept.
		if (size > 0) {
			data.truncate(size); // remove unwanted rows
		} else {
			size = data.size();
		}
		if (size == 0 && this.minLength > 0) {
			size = this.minLength;
		}
				
		// Nothing to show: an empty list is stored and the size property is not written on this
		// path.
		if (size < 1) {
			// the row bean can be cleared 
			data.clear();
			BeanHelper.setBeanProperty(formBean, this.getId(), data, this);
			return null;
		}
		
		// We add blank beans to make sure that we have at least "size" rows in "data"
		int gap = size - data.size();
		for (int i = 0; i < gap; i++) {
			data.addRow();
		}
		
		// Keys are read before the trim below, but updateKeys runs only after it, so generated
		// keys match the final row indexes.
		int keyStatus = processKeys(formBean, data, context);
		processFields(formBean, data, context);

		// we remove the blank beans at the end
		// according to minLength, fewer rows can be removed
		ListIterator<?> iter = data.listIterator(data.size());
		// Walks back from the end and stops at the first non-empty row; when minLength would be
		// broken, empty rows are still walked over but kept.
		while (iter.hasPrevious() && isRowBeanEmpty(iter.previous())) { 
			if (this.minLength < 0 || data.size() > this.minLength) {
				iter.remove();
			}
		}
		// Pads only when minLength is positive and more rows were missing than the walk-back kept.
		if (data.size() < this.minLength) {
			// ensure at least minLength rows remain
			for (int i = data.size(); i < this.minLength; i++) {
				data.addRow();
			}
		}
		
		this.updateKeys(data, keyStatus);

		BeanHelper.setBeanProperty(formBean, this.getId(), data, this);
		BeanHelper.setBeanProperty(formBean, this.getId() + MultipleFormService.DATASIZE_SUFFIX, new Integer(data.size()), this);
		
		return null;
	}

	/**
	 * Skips the key field and any field without an indexed list property. Plain fields may be
	 * refreshed from the request, and their stored values are then normalized row by row;
	 * selection fields may be refreshed, and their choice content is then rebuilt on the form
	 * bean.
	 */
	protected void processFields(Object formBean, RowBeanList data, NavigationContext context) throws RTXException {
		Iterator<FormField> iter = this.fields.iterator();
		while (iter.hasNext()) {
			Field field = (Field)iter.next();
			if (KEY_FIELD_ID.equals(field.id)) {
				continue;
			} else if (StringUtils.isBlank(field.getIndexedListProperty())) {
				continue;
			} else if ("Field".equals(field.fieldType)) {
				if (isFieldRefreshable(field, context)) {
					refreshField(data, field, context);
				}
				normalizeSimpleFieldValues(data, field);
			} else if ("SelectionField".equals(field.fieldType)) {
				if (isFieldRefreshable(field, context)) {
					refreshSelectionField(data, field, context);
				}
				refreshMultiValueFieldContent(formBean, field, context);
			}
		}
	}

	protected void normalizeSimpleFieldValues(RowBeanList data, Field field) throws RTXException {
		for (Iterator<?> iterator = data.iterator(); iterator.hasNext();) {
			Object rowBean = iterator.next();
			super.normalizeSimpleFieldValue(rowBean, field);
		}
	}

	/**
	 * Reads key and pre-key values ("<id>.<slot>" and "<id>.pre.<slot>") for every key slot and
	 * writes keys into the rows; it may also store the pre-keys as the checked property, and it
	 * returns how updateKeys must treat the keys.
	 */
	protected int processKeys(Object formBean, RowBeanList data, NavigationContext context) throws RTXException {
		if (this.keyField == null) {
			return MultipleFormService.KEY_STATUS_PRESERVED;
		}
		
		// expected keys (their number can be greater than needed by the data)
		boolean refreshKeys = false; 
		boolean refreshPreKeys = false;
		boolean skipKeys = false;
		boolean skipPreKeys = false;
		String[] keys = ArrayUtils.EMPTY_STRING_ARRAY;
		String[] preKeys = ArrayUtils.EMPTY_STRING_ARRAY;
		boolean keysAllNullParameters = true;
		boolean preKeysAllNullParameters = true;
		
		for (int i = 0; i < this.keyField.slots.size(); i++) {
			Slot slot = this.keyField.slots.get(i);
			
			// key parameters
			refreshKeys |= parameterRefreshRequired(this.getId() + "." + slot.id, context);
			refreshPreKeys |= parameterRefreshRequired(this.getId() + ".pre." + slot.id, context);
			String[] slotKeys = BeanHelper.asStringArray(context.get(this.getId() + "." + slot.id, Scope.REQUEST));
			String[] slotPreKeys = BeanHelper.asStringArray(context.get(this.getId() + ".pre." + slot.id, Scope.REQUEST));
			skipKeys |= isRedirectValue(slotKeys);
			skipPreKeys |= isRedirectValue(slotPreKeys);
			
			// A null-parameter slot counts as empty; the all-null flags stay true only if every
			// slot was null.
			if (isNullParameterValue(slotKeys)) {
				slotKeys = ArrayUtils.EMPTY_STRING_ARRAY;
			} else {
				keysAllNullParameters = false;
			}
			if (isNullParameterValue(slotPreKeys)) {
				slotPreKeys = ArrayUtils.EMPTY_STRING_ARRAY;
			} else {
				preKeysAllNullParameters = false;
			}
			
			// composite keys: slot values are joined row by row
			keys = (i == 0) ? slotKeys : concat(keys, slotKeys, VALUES_SEPARATOR);
			preKeys = (i == 0) ? slotPreKeys : concat(preKeys, slotPreKeys, VALUES_SEPARATOR);

		}
		
		// On a redirect, row keys are not touched; any row that already holds a generated key asks
		// for renumbering after the trim.
		if (skipKeys) {
			for (int j = 0; j < data.size(); j++) {
				if (Boolean.TRUE.equals(data.getRowAt(j).get(FAKE_KEY_FLAG))) {
					return MultipleFormService.KEY_STATUS_GENERATE_FAKE;
				}
			}
			return MultipleFormService.KEY_STATUS_PRESERVED; // edit mode
		}
		
		// Key j goes to row j; an existing key is kept unless keys are refreshed, and the fake
		// flag is cleared because the key now comes from the request.
		if (keys != null && keys.length > 0 && !keysAllNullParameters) {
			for (int j = 0; j < keys.length; j++) {
				FormBean bean = data.getRowAt(j);
				if (refreshKeys || isBlank(bean.get(KEY_FIELD_ID))) {
					bean.set(KEY_FIELD_ID, keys[j]);
					bean.set(FAKE_KEY_FLAG, null);
				}
			}
		} else if (refreshKeys) {
			for (int j = 0; j < data.size(); j++) {
				data.getRowAt(j).set(KEY_FIELD_ID, null);
				data.getRowAt(j).set(FAKE_KEY_FLAG, null);
			}
		}
		if (!skipPreKeys && refreshPreKeys) {
			// The checked property gets the joined pre-keys, or null when every pre-key slot held
			// the null-parameter value.
			BeanHelper.setBeanProperty(formBean, this.getId() + CHECKED_SUFFIX, preKeysAllNullParameters ? null : preKeys, this);
		}
	
		if (refreshKeys) {
			if (ArrayUtils.isEmpty(keys)) {
				return MultipleFormService.KEY_STATUS_GENERATE_FAKE;
			} else {
				return MultipleFormService.KEY_STATUS_PRESERVED;
			}
		}
	
		// key parameters are not fine: keep data as it is
		return MultipleFormService.KEY_STATUS_PRESERVED;
	}
	
	/**
	 * Under PRESERVED, the first row found without a key restarts the loop in GENERATE_FAKE mode,
	 * so the whole list, including rows that had real keys, is renumbered 0..n-1.
	 */
	protected void updateKeys(RowBeanList data, int keyStatus) {
		for (int j = 0; j < data.size(); j++) {
			FormBean rowBean = data.getRowAt(j);
			if (keyStatus == MultipleFormService.KEY_STATUS_GENERATE_FAKE) {
				rowBean.set(KEY_FIELD_ID, new Integer(j));
				rowBean.set(FAKE_KEY_FLAG, Boolean.TRUE);
			} else if (rowBean.get(KEY_FIELD_ID) == null) {
				// this case is possible if user removes all parameters and then add new parameters.
				updateKeys(data, MultipleFormService.KEY_STATUS_GENERATE_FAKE);
				return;
			}
		}
	}
	
	protected void refreshField(RowBeanList data, Field field, NavigationContext context) throws RTXException {
		String[][] slotValues = new String[field.slots.size()][];
		int length = data.size();
		
		for (int i = 0; i < field.slots.size(); i++) {
			Slot slot = field.slots.get(i);
			slotValues[i] = context.getStringArray(slot.id, Scope.REQUEST); // slot values (can be blank values)
			// With no request values, the slot's default value is split on VALUES_SEPARATOR,
			// keeping empty tokens.
			if (ArrayUtils.isEmpty(slotValues[i]) && !"".equals(slot.value)) {
				slotValues[i] = StringUtils.splitPreserveAllTokens(slot.value, VALUES_SEPARATOR);
			}
			length = Math.max(length, slotValues[i].length);
		}
		// A single-valued slot is copied across all rows: with length 3, ["x"] becomes
		// ["x","x","x"].
		if (length > 1) {
			// break Field in several Slot (if it is needed)
			for (int i = 0; i < field.slots.size(); i++) {
				if (slotValues[i].length == 1) {
					String value = slotValues[i][0];
					slotValues[i] = new String[length];
					for (int j = 0; j < length; j++) {
						slotValues[i][j] = value;
					}
				}
			}
		}
		String[] newValues = new String[length]; // new values for the field
		for (int i = 0; i < length; i++) {
			// Slot values are concatenated without a separator, and nulls count as "": slots
			// ["a","b"] and ["1","2"] give "a1" for row 0.
			StringBuffer buffer = new StringBuffer();
			for (int j = 0; j < field.slots.size(); j++) {
				if (i < slotValues[j].length) {
					buffer.append(StringUtils.defaultString(slotValues[j][i]));
				}
			}
			newValues[i] = removeNullParameterValues(buffer.toString()); 
		}
		for (int i = 0; i < length; i++) {
			FormBean bean = data.getRowAt(i);
			String newValue = newValues[i]; // new value for one field
			if (!StringUtils.isBlank(newValue)) {
				if (field.isBlobField) {
					FileProperty fileProperty = (FileProperty)bean.get(field.id);
					// Unless the value points at this same field (it contains "?field=" and its
					// text after the last dot equals the field id), the uploaded file is dropped
					// before the blob is preloaded from the value.
					if (newValue.indexOf("?field=") == -1 ||
							!field.id.equals(StringUtils.substringAfterLast(newValue, "."))) {
						fileProperty.setClear(false);
						fileProperty.setFile(null);
					}
					fileProperty.setPreload(Blobs.of(newValue, getManager()));
				} else {
					bean.set(field.id, newValue);
				}
			} else if (field.isBlobField) {
				((FileProperty)bean.get(field.id)).reset();
			} else {
				bean.set(field.id, null);
			}
		}
		// When no values or only null-parameter values arrived, every row is reset; booleans are
		// set to "false" rather than null, and isRowBeanEmpty still counts that as empty.
		if (length == 0 || isNullParameterValue(newValues)) {
			// blobs are reset and booleans are set to false
			for (Iterator<FormBean> iter = data.iterator(); iter.hasNext();) {
				FormBean rowBean = iter.next();			
				if (rowBean != null) {
					if (field.isBlobField) {
						((FileProperty)rowBean.get(field.id)).reset();
					} else if (field.isBooleanField) {
						rowBean.set(field.id, "false");
					} else {
						rowBean.set(field.id, null);
					}
				}
			}
		}
	}

	protected void refreshSelectionField(RowBeanList data, Field field, NavigationContext context) throws RTXException {
		String[] preSelectValues = ArrayUtils.EMPTY_STRING_ARRAY;
		// Output-slot pre-selections are joined row by row; entries made only of separators after
		// null markers are removed count as null, and if all are null the field default is used.
		if (field.splitOutput) {
			for (int i = 0; i < field.outputSlots.size(); i++) {
				String parameter = field.outputSlots.get(i).id + "_presel";
				String[] values = context.getStringArray(parameter, Scope.REQUEST);
				preSelectValues = (i > 0) ? concat(preSelectValues, values, VALUES_SEPARATOR) : values;
			}
			boolean allNull = true;
			for (int i = 0; i < preSelectValues.length; i++) {
				preSelectValues[i] = removeNullParameterValues(preSelectValues[i]);
				if (StringUtils.containsOnly(preSelectValues[i], VALUES_SEPARATOR)) {
					preSelectValues[i] = null;
				} else {
					allNull = false;
				}
			}
			if (allNull) {
				preSelectValues = ArrayUtils.EMPTY_STRING_ARRAY;
			}
		} else {
			preSelectValues = context.getStringArray(field.id + "_presel", Scope.REQUEST);
		}
		if (ArrayUtils.isEmpty(preSelectValues)) {
			preSelectValues = StringUtils.splitPreserveAllTokens(field.value, VALUES_SEPARATOR);
		}
		
		if (isNullParameterValue(preSelectValues) || ArrayUtils.isEmpty(preSelectValues)) {
			for (Iterator<FormBean> iter = data.iterator(); iter.hasNext();) {
				iter.next().set(field.id, null);
			}
		} else if (preSelectValues.length == 1) {
			for (Iterator<FormBean> iter = data.iterator(); iter.hasNext();) {
				iter.next().set(field.id, preSelectValues[0]);
			}
		} else {
			int size = Math.max(data.size(), preSelectValues.length);
			for (int i = 0; i < size; i++) {
				FormBean bean = data.getRowAt(i);
				String value = (i < preSelectValues.length) ? preSelectValues[i] : null;
				bean.set(field.id, isNullParameterValue(value) ? null : value);
			}
		}
	}
	
	/**
	 * Returns one entry per row for a field or for one slot of a composite field; names ending in
	 * CHECKED_SUFFIX instead return the checked keys aligned to the rows.
	 */
	public Object getFieldValue(FormBean formBean, String fieldName, NavigationContext context) throws RTXException {
		RowBeanList beanArray = (RowBeanList)BeanHelper.getBeanProperty(formBean, this.getId(), this);
		if (beanArray == null) {
			return null;
		}
		if (fieldName.endsWith(CHECKED_SUFFIX)) {
			Object[] checked = BeanHelper.asObjectArray(BeanHelper.getBeanProperty(formBean, this.getId() + CHECKED_SUFFIX, this)); 
			Object[] checkedWithNulls = new Object[beanArray.size()];
			// Checked keys are matched in order: row keys [k1,k2,k3] with checked [k1,k3] give
			// [k1,null,k3], so checked keys must follow row order to match.
			for (int j = 0, i = 0; j < checkedWithNulls.length; j++) {
				FormBean bean = beanArray.getRowAt(j);
				if (bean != null) {
					Object key = bean.get(KEY_FIELD_ID);
					if (key != null && i < checked.length && key.equals(checked[i])) {
						checkedWithNulls[j] = checked[i];
						i++;
					}
				}
			}
			// For composite keys, only the component of the requested slot is returned, chosen by
			// the slot's index.
			if (this.keyField.slots.size() > 1) {
				return extract(BeanHelper.asStringArray(checkedWithNulls), VALUES_SEPARATOR,
					this.keyField.getSlot(StringUtils.removeEnd(fieldName, CHECKED_SUFFIX)).index);
			} else {
				return checkedWithNulls;
			}
		}
		
		if (fieldName.endsWith(KEY_FIELD_ID)) {
			fieldName = KEY_FIELD_ID;
		}
		// A slot name is mapped to its owning field, and the slot's part is cut out of each joined
		// value at the end.
		Slot slot = this.slotMap.get(fieldName);
		if (slot != null) {
			fieldName = this.fieldMap.get(fieldName).id;
		}
		Field field = fieldMap.get(fieldName);
		if (field == null) {
			return null;
		}
		Object[] result = new Object[beanArray.size()];
		for (int j = 0; j < beanArray.size(); j++) {
			FormBean bean = beanArray.getRowAt(j);
			if (bean != null) {
				Object value = bean.get(fieldName);
				// For blob fields, the blob data addressed by "<id>[j]" replaces the raw property.
				if (field != null && field.isBlobField) {
					value = this.getBlobData(bean, this.getId() + '[' + j + ']' , fieldName);
				}
				result[j] = value;
			}
		}
		return (slot != null) ? extract(BeanHelper.asStringArray(result), VALUES_SEPARATOR, slot.index) : result;
	}	

	/**
	 * For localized plain fields, each row gets a "<field>_locale" value; for other localized
	 * fields, the labels of the items stored under the items property are rewritten.
	 */
	public void localizeFields(FormBean formBean, Locale locale, NavigationContext context) throws RTXException {
		RowBeanList data = (RowBeanList)BeanHelper.getBeanProperty(formBean, this.getId(), this);
		if (data == null) {
			return;
		}
		for (Iterator<FormField> iterator = this.fields.iterator(); iterator.hasNext();) {
			Field field = (Field) iterator.next();
			if (field.id.equals(KEY_FIELD_ID)) {
				continue;
			} else if (StringUtils.isBlank(field.getIndexedListProperty())) {
				continue;
			} else if (!field.isLocalizedField) {
				continue;
			} else if ("Field".equals(field.fieldType)) {
				for (Iterator<FormBean> rowIterator = data.iterator(); rowIterator.hasNext();) {
					FormBean rowBean = rowIterator.next();
					rowBean.set(field.id + "_locale", getLocalizedValue(BeanHelper.asString(rowBean.get(field.id)), locale, field));
				}
			} else {
				// add to output the label information
				ValueBean[] items = BeanHelper.asArray(
					BeanHelper.getBeanProperty(formBean, field.id + ITEMS_SUFFIX, this), 
					ValueBean.class);
				for (ValueBean item : items) {
					item.setLabel(getLocalizedValue(item.getValue(), locale, field));
				}
			}
		}
	}

	/***
	 * @param rowBean
	 * @return true if all on the form properties of the rowBean are empty. The "_locale" or "_presel"
	 * properties (which are not attached to the model) are ignored.
	 */
	private boolean isRowBeanEmpty(Object rowBean) {
		// Anything that is not a FormBean counts as empty, so the trim in execute removes it.
		if (!(rowBean instanceof FormBean)) {
			return true;
		}
		Map<?, ?> values = ((FormBean)rowBean).getFormProperties();
		if (values.isEmpty()) {
			return true;
		}
		for (Iterator<?> iter = values.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			if (key.endsWith("_locale") || key.endsWith("_presel") ||
					key.endsWith(BLOB_CLEAR_SUFFIX) || key.equals(FAKE_KEY_FLAG) || 
					(key.endsWith(KEY_FIELD_ID) && Boolean.TRUE.equals(values.get(FAKE_KEY_FLAG)))) {
				continue;
			}
			String value = BeanHelper.asString(values.get(key));
			// The value "false" in a boolean field counts as empty, matching what refreshField
			// writes for unchecked rows.
			if (!BeanHelper.isNullOrEmptyString(value) && 
					(!booleanFields.contains(key) || !"false".equals(value))) {
				return false;
			}
		}
		return true;
	}

	
}
