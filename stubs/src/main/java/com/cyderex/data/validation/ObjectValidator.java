// Stand-in for the platform's domain-model validation (host side): validates attributes of an object before it is stored.
package com.cyderex.data.validation;

import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.tx.TransactionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The object being stored: its key (empty for a new object), the persister handler and transaction
 * it is stored with, and its attributes (value as it will be stored, raw value as typed, if any).
 */
public class ObjectValidator implements ValidatingClass {

	private final ClassModel classModel;

	private final ClassKey classKey;

	private final PersisterHandler persisterHandler;

	private final TransactionHandler transactionHandler;

	private final Map<String, Attribute> attributes = new HashMap<String, Attribute>();

	private final List<ValidationError> errors = new ArrayList<ValidationError>();

	public ObjectValidator(ClassModel classModel, ClassKey classKey, PersisterHandler persisterHandler,
			TransactionHandler transactionHandler) {
		this.classModel = classModel;
		this.classKey = classKey != null ? classKey : ClassKey.of(classModel);
		this.persisterHandler = persisterHandler;
		this.transactionHandler = transactionHandler;
	}

	/** Sets an attribute's value (and the input it came from, or null) and returns it for validation. */
	public ValidatingAttribute setAttribute(String attributeId, Object value, Object rawValue) {
		AttributeModel model = classModel.getAttributeModel(attributeId);
		if (model == null) {
			throw new IllegalArgumentException("No attribute " + attributeId + " in " + classModel);
		}
		Attribute a = new Attribute(model, value, rawValue);
		attributes.put(attributeId, a);
		return a;
	}

	public List<ValidationError> getErrors() {
		return errors;
	}

	public ClassKey getClassKey() {
		return classKey;
	}

	public TransactionHandler getTransactionHandler() {
		return transactionHandler;
	}

	public PersisterHandler getPersisterHandler() {
		return persisterHandler;
	}

	private class Attribute implements ValidatingAttribute {
		private final AttributeModel model;

		private Object value;

		private final Object rawValue;

		Attribute(AttributeModel model, Object value, Object rawValue) {
			this.model = model;
			this.value = value;
			this.rawValue = rawValue;
		}

		public ValidatingClass getValidatingClass() {
			return ObjectValidator.this;
		}

		public AttributeModel getAttributeModel() {
			return model;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public boolean hasRawValue() {
			return rawValue != null;
		}

		public Object getRawValue() {
			return rawValue;
		}

		public String getName() {
			return model.getName();
		}

		public ValidatingProperty getElementById(String id) {
			return attributes.get(id);
		}

		public ValidationError addError(String key) {
			ValidationError error = new ValidationError(model.getId(), key);
			errors.add(error);
			return error;
		}
	}
}
