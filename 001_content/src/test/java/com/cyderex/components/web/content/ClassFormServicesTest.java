/*
 * Tests the class-bound form services against the stored items of the test application. Each test
 * builds a service from an inline XML descriptor and runs execute with a request from
 * ContentServicesTest.request, which makes the shared formBean the page form bean. It then reads
 * results back from formBean or through getFieldValue and computeParameterValue. Within a test,
 * the same formBean is reused by every execute call, so later assertions see values written by
 * earlier calls.
 */
package com.cyderex.components.web.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.web.mvc.form.PageFormLayout;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The class-based forms over the stored items of src/test/resources/app (PostgreSQL). */
public class ClassFormServicesTest {

	/**
	 * The manager reads the application under this folder, and every service in this class is
	 * built over it.
	 */
	private final RTXManager manager = new RTXManager(new File("src/test/resources/app"));

	/**
	 * Shared by all requests of one test method. JUnit creates a new instance for each test
	 * method, so no form state crosses tests.
	 */
	private final FormBean formBean = new FormBean();

	/**
	 * Params come as alternating names and values, and formBean is always attached as the page
	 * form bean.
	 */
	private NavigationContext context(Object... params) {
		return ContentServicesTest.request(manager, formBean, params);
	}

	@Test
	public void classFormLoadsTheItemAndBuildsTheEntityBean() throws Exception {
		// The descriptor binds field name to the c_item_name attribute and tags to the c_item2tag
		// role. The tag slot's value 10|11|12 gives the three selectable choices.
		ClassBasedFormService s = new ClassBasedFormService("cf", manager, ContentServicesTest.descr("<C><Class>c_item</Class>"
				+ "<FormFields><Field id=\"name\" attributeId=\"c_item_name\"><Slot id=\"nameIn\"/></Field>"
				+ "<MultiSelectionField id=\"tags\" roleId=\"c_item2tag\"><Slot id=\"tag\" output=\"true\" value=\"10|11|12\"/>"
				+ "</MultiSelectionField></FormFields></C>"));
		// c_item has an XSD (xsd/mapping.xml) that maps no role: the tags keep their slot choices
		s.execute(context("cf.refresh-form-all", "true", "cf.c_item_oid", "1"));
		// A refresh-form-all with key c_item_oid 1 loads item 1 into the form: its stored name,
		// its three choice items, and its linked tags 10 and 11 as the chosen values.
		assertEquals("fountain pen", formBean.get("name"));
		assertEquals(3, ((Object[]) formBean.get("tagsItems")).length);
		assertArrayEquals(new String[] { "10", "11" }, (String[]) formBean.get("tags"));
		// the role-bound multi-selection keeps the loaded targets when read alone
		assertArrayEquals(new String[] { "10", "11" }, (String[]) s.computeParameterValue("tags",
				context("cf.refresh-form-all", "true", "cf.c_item_oid", "1")));

		// A refresh-form that names only nameIn as renewed. The submitted value replaces the name,
		// while the other fields keep what the first execute put into formBean.
		NavigationContext submit = context("cf.refresh-form", Collections.singleton("nameIn"), "nameIn", "gold pen");
		s.execute(submit);
		// entityBean combines the form values with the stored item, so price, which has no form
		// field, is still expected with its database value.
		Map<?, ?> entity = (Map<?, ?>) s.getFieldValue(formBean, "entityBean", submit);
		assertEquals("gold pen", entity.get("name"));
		assertEquals(new BigDecimal("12.50"), entity.get("price")); // not in the form: the stored value
		assertEquals(2, ((List<?>) entity.get("tags")).size());
		// The key is expected as the Integer 1, not the request string "1".
		assertEquals(1, s.getFieldValue(formBean, "key.c_item_oid", submit));

		// a single selection on the to-many role of an item with no tags is empty
		ClassBasedFormService one = new ClassBasedFormService("cs", manager, ContentServicesTest.descr("<C><Class>c_item</Class>"
				+ "<FormFields><SelectionField id=\"tag\" roleId=\"c_item2tag\"><Slot id=\"tagOid\" output=\"true\" value=\"10|11|12\"/>"
				+ "</SelectionField></FormFields></C>"));
		// Item 3 has one tag, 12, so the single selection takes it. Item 2 has none, so reloading
		// it leaves the field null rather than keeping 12.
		one.execute(context("cs.refresh-form-all", "true", "cs.c_item_oid", "3"));
		assertEquals("12", formBean.get("tag"));
		one.execute(context("cs.refresh-form-all", "true", "cs.c_item_oid", "2"));
		assertNull(formBean.get("tag"));
	}

	@Test
	public void classMultipleFormKeepsEachRowsStoredValues() throws Exception {
		// Every Field carries indexedListProperty cmf, so each field value is an array with one
		// entry per row. The key field reads row keys from slot c_item_oid.
		ClassBasedMultipleFormService s = new ClassBasedMultipleFormService("cmf", manager, ContentServicesTest.descr(
				"<C><Class>c_item</Class><FormFields><Field id=\"key\" indexedListProperty=\"cmf\"><Slot id=\"c_item_oid\"/></Field>"
						+ "<Field id=\"name\" attributeId=\"c_item_name\" indexedListProperty=\"cmf\"><Slot id=\"nameIn\"/></Field>"
						+ "</FormFields></C>"));
		// Prepares formBean for this service before any execute, as every multiple-form test here
		// does.
		PageFormLayout.prepare(formBean, s);
		// Three keys load three rows, and getFieldValue returns their names in the order the keys
		// were given.
		s.execute(context("cmf.refresh-form-all", "true", "cmf.c_item_oid", new String[] { "1", "2", "3" }));
		assertEquals(Arrays.asList("fountain pen", "notebook", "pencil"), Arrays.asList((Object[]) s.getFieldValue(formBean,
				"name", null)));

		// Submits only keys 1 and 3. Row index 1 is therefore item 3, so its entity pairs the new
		// name blue pencil with item 3's stored price 0.80. Key 2 is left out and is expected in
		// c_item_oidRemoved.
		NavigationContext submit = context("cmf.refresh-form", Collections.singleton("nameIn"), "cmf.c_item_oid",
				new String[] { "1", "3" }, "nameIn", new String[] { "gold pen", "blue pencil" });
		s.execute(submit);
		Object[] entities = (Object[]) s.getFieldValue(formBean, "entityBeans", submit);
		assertEquals("blue pencil", ((Map<?, ?>) entities[1]).get("name"));
		assertEquals(new BigDecimal("0.80"), ((Map<?, ?>) entities[1]).get("price")); // row 1's own item
		assertArrayEquals(new Object[] { 2 }, (Object[]) s.getFieldValue(formBean, "c_item_oidRemoved", submit));

		// a selection on an attribute that the class's XSD does not map keeps its slot choices
		ClassBasedMultipleFormService p = new ClassBasedMultipleFormService("cmp", manager, ContentServicesTest.descr(
				"<C><Class>c_item</Class><FormFields><Field id=\"key\" indexedListProperty=\"cmp\"><Slot id=\"c_item_oid\"/></Field>"
						+ "<SelectionField id=\"price\" attributeId=\"c_item_price\" indexedListProperty=\"cmp\">"
						+ "<Slot id=\"priceIn\" output=\"true\" value=\"12.50|3.20\"/></SelectionField></FormFields></C>"));
		PageFormLayout.prepare(formBean, p);
		// Item 2's stored price 3.20 becomes the row's selection, while both slot choices stay
		// available in priceItems.
		p.execute(context("cmp.refresh-form-all", "true", "cmp.c_item_oid", "2"));
		assertEquals(Arrays.asList("3.20"), Arrays.asList((Object[]) p.getFieldValue(formBean, "price", null)));
		assertEquals(2, ((Object[]) formBean.get("priceItems")).length);
	}
}
