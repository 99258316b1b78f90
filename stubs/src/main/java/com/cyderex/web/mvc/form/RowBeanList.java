// Stand-in for the platform class com.cyderex.web.mvc.form.RowBeanList.
package com.cyderex.web.mvc.form;

import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.context.FormContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** The rows of a multiple form: one FormBean per row; blob fields of a new row hold an empty FileProperty. */
public class RowBeanList extends ArrayList<FormBean> {

	private static final long serialVersionUID = 1L;

	private final FormContext formContext;

	private final Set<String> blobFields = new LinkedHashSet<String>();

	public RowBeanList(FormContext formContext, String... blobFields) {
		this.formContext = formContext;
		addBlobFields(Arrays.asList(blobFields));
	}

	public void addBlobFields(Collection<String> fieldIds) {
		blobFields.addAll(fieldIds);
	}

	public FormBean addRow() {
		FormBean row = new FormBean(formContext);
		for (String fieldId : blobFields) {
			row.set(fieldId, new FileProperty());
		}
		add(row);
		return row;
	}

	/** Row i, adding blank rows up to it when the list is shorter. */
	public FormBean getRowAt(int i) {
		while (size() <= i) {
			addRow();
		}
		return get(i);
	}

	/** Keeps the first size rows. */
	public void truncate(int size) {
		if (size < size()) {
			removeRange(size, size());
		}
	}
}
