/*
 * Tests the form services that work on request values alone. It covers FormService filling fields
 * from slots, MultipleFormService building indexed rows with checked-row validation, and blob
 * fields backed by uploaded files. Every request comes from context, which puts the id's
 * refresh-form-all flag first and attaches the shared formBean as the page form bean. Each execute
 * therefore writes into formBean, and the assertions read the results back from it.
 */
package com.cyderex.components.web.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.components.web.content.validation.MultipleFormCheckedRowValidationRuleService;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.EmptyBlob;
import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.beans.ValueBean;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.validation.FormValidator;
import com.cyderex.web.mvc.form.FileProperty;
import com.cyderex.web.mvc.form.PageFormLayout;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang.ArrayUtils;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;

public class FormServicesTest {

	private final RTXManager manager = new RTXManager(new File("src/test/resources/app"));

	private final FormBean formBean = new FormBean();

	private NavigationContext context(String id, Object... params) {
		// ArrayUtils.addAll returns a new array with the refresh-form-all pair first, followed by
		// the caller's name/value pairs.
		return ContentServicesTest.request(manager, formBean, ArrayUtils.addAll(new Object[] { id + ".refresh-form-all", "true" }, params));
	}

	@Test
	public void formFillsFieldsFromSlotsAndDefaults() throws Exception {
		// full joins its two output slots with the separator slot's value |, giving Ada|Lovelace.
		// country defaults to CH and takes its item labels from the name slot.
		FormService s = new FormService("f", manager, ContentServicesTest.descr("<C><FormFields>"
				+ "<Field id=\"full\" splitOutput=\"true\"><Slot id=\"first\" output=\"true\"/><Slot id=\"sep\" value=\"|\"/>"
				+ "<Slot id=\"last\" output=\"true\"/></Field>"
				+ "<Field id=\"agree\" type=\"boolean\"><Slot id=\"agree\"/></Field>"
				+ "<SelectionField id=\"country\" value=\"CH\"><Slot id=\"code\" output=\"true\" value=\"CH|IT\"/>"
				+ "<Slot id=\"name\" label=\"true\" value=\"Switzerland|Italy\"/></SelectionField>"
				+ "<MultiSelectionField id=\"langs\"><Slot id=\"lang\" output=\"true\" value=\"de|it\"/></MultiSelectionField>"
				+ "</FormFields></C>"));
		// langs_presel supplies the multi-selection's chosen values. The same _presel suffix sets
		// country further down.
		NavigationContext ctx = context("f", "first", "Ada", "last", "Lovelace", "agree", "on", "langs_presel",
				new String[] { "it" });
		s.execute(ctx);
		assertEquals("Ada|Lovelace", formBean.get("full"));
		// The checkbox value on, in a boolean field, is expected as the string true.
		assertEquals("true", formBean.get("agree"));
		assertEquals("CH", formBean.get("country"));
		assertEquals("Italy", ((ValueBean[]) formBean.get("countryItems"))[1].getLabel());
		assertArrayEquals(new String[] { "it" }, (String[]) s.getFieldValue(formBean, "langs", ctx));
		assertEquals("Lovelace", s.computeParameterValue("last", ctx));
		// country_presel IT overrides the descriptor's default CH.
		assertEquals("IT", s.computeParameterValue("country", context("f", "country_presel", "IT")));
	}

	@Test
	public void multipleFormBuildsRowsAndValidatesCheckedRowsOnly() throws Exception {
		MultipleFormService s = new MultipleFormService("mf", manager, ContentServicesTest.descr("<C><MinLength>1</MinLength>"
				+ "<FormFields><Field id=\"key\" indexedListProperty=\"mf\"><Slot id=\"oid\"/></Field>"
				+ "<Field id=\"name\" indexedListProperty=\"mf\"><Slot id=\"names\"/></Field></FormFields></C>"));
		PageFormLayout.prepare(formBean, s);
		// The two keys give two rows, and the third, empty name gets no row, so mfDataSize is 2.
		// mf.pre.oid 12 marks only the second row as checked, giving mfChecked null, 12.
		NavigationContext ctx = context("mf", "mf.oid", new String[] { "11", "12" }, "mf.pre.oid", "12", "names",
				new String[] { "pen", "ink", "" });
		s.execute(ctx);
		assertEquals(2, formBean.get("mfDataSize"));
		assertEquals(Arrays.asList("pen", "ink"), Arrays.asList((Object[]) s.getFieldValue(formBean, "name", ctx)));
		assertEquals(Arrays.asList(null, "12"), Arrays.asList((Object[]) s.getFieldValue(formBean, "mfChecked", ctx)));

		// The rule is applied row by row: the unchecked first row gets SKIP and the checked second
		// row gets CONTINUE.
		FormValidator form = new FormValidator(formBean, s, ctx, Locale.ENGLISH);
		form.validate(new MultipleFormCheckedRowValidationRuleService("r", manager,
				ContentServicesTest.descr("<Rule element=\"name\"/>")));
		assertEquals(Arrays.asList(NextValidationPolicy.SKIP, NextValidationPolicy.CONTINUE), form.getRowPolicies());

		// Passing $$NULL$$ for both keys and names is expected to leave a single row whose key is
		// 0.
		s.execute(context("mf", "mf.oid", "$$NULL$$", "names", "$$NULL$$"));
		assertEquals(Arrays.asList((Object) 0), Arrays.asList((Object[]) s.getFieldValue(formBean, "key", ctx))); // a fake key
	}

	@Test
	public void blobFieldGivesTheUploadUnlessCleared() throws Exception {
		// A blob-typed field. After prepare and execute, formBean holds a FileProperty for it.
		FormService s = new FormService("f", manager, ContentServicesTest.descr(
				"<C><FormFields><Field id=\"doc\" type=\"blob\"><Slot id=\"docIn\"/></Field></FormFields></C>"));
		PageFormLayout.prepare(formBean, s);
		NavigationContext ctx = context("f");
		s.execute(ctx);
		FileProperty doc = (FileProperty) formBean.get("doc");
		// Attaches a three-byte upload named a.txt, which getFieldValue turns into a Blob with
		// that name and length 3.
		doc.setFile(new MockMultipartFile("doc", "a.txt", "text/plain", "hi!".getBytes("UTF-8")));
		Blob blob = (Blob) s.getFieldValue(formBean, "doc", ctx);
		assertEquals("a.txt", blob.getName());
		assertEquals(3, blob.getLength());
		// the part of a file input left empty has a name but no file name: no file
		assertTrue(s.isNullFormFile(new MockMultipartFile("doc", "", "application/octet-stream", new byte[0])));
		assertFalse(s.isNullFormFile(doc.getFile()));
		// Setting clear makes the field give the shared EmptyBlob.INSTANCE, even though a file is
		// still attached.
		doc.setClear(true);
		assertSame(EmptyBlob.INSTANCE, s.getFieldValue(formBean, "doc", ctx));
	}
}
