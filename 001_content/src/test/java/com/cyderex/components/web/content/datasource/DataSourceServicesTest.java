/*
 * Tests the data-source view components against the item, category, tag and node rows of the lists
 * test application. The service helper builds any component through its (String, RTXManager,
 * Element) constructor from an inline descriptor wrapped in a C element. Each test executes the
 * component on a request from context, which shares one formBean, and checks rows, arrays,
 * scroller values and selection state. names and tree flatten result rows into plain values, so a
 * whole result can be compared in one assertion.
 */
package com.cyderex.components.web.content.datasource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyderex.components.web.content.ContentServicesTest;
import com.cyderex.components.web.content.DateBean;
import com.cyderex.components.web.content.beans.ListBean;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultViewComponentBean;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.components.ViewComponentService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.Test;

/** The data-source view components over the rows of src/test/resources/lists (PostgreSQL). */
public class DataSourceServicesTest {

	/**
	 * Shared query: item names ordered by l_item_oid ascending, so results follow key order. The
	 * tests expect six items.
	 */
	private static final String ITEMS = "<Query class=\"l_item\" emptyPolicy=\"none\"><Output attribute=\"l_item_name\"/>"
			+ "<Order attribute=\"l_item_oid\" order=\"asc\"/></Query>";

	private final RTXManager manager = new RTXManager(new File("src/test/resources/lists"));

	private final FormBean formBean = new FormBean();

	private NavigationContext context(Object... params) {
		return ContentServicesTest.request(manager, formBean, params);
	}

	private <T> T service(Class<T> type, String id, String children) throws Exception {
		// Every component class used here needs a public constructor of exactly these three types,
		// or getConstructor throws NoSuchMethodException. An exception thrown inside the
		// constructor arrives wrapped in InvocationTargetException.
		return type.getConstructor(String.class, RTXManager.class, org.dom4j.Element.class).newInstance(id, manager,
				DocumentHelper.parseText("<C>" + children + "</C>").getRootElement());
	}

	private static Object[] names(Object rows) {
		// Accepts either a List or an Object[] of row maps, because components return either form.
		// Any other type fails the cast.
		Object[] data = rows instanceof List ? ((List<?>) rows).toArray() : (Object[]) rows;
		Object[] names = new Object[data.length];
		for (int i = 0; i < data.length; i++) {
			names[i] = ((Map<?, ?>) data[i]).get("l_item_name");
		}
		return names;
	}

	private static DefaultViewComponentBean bean(ViewComponentService s, NavigationContext ctx) throws Exception {
		return (DefaultViewComponentBean) s.execute(ctx);
	}

	@Test
	public void scrollerShowsTheRequestedBlock() throws Exception {
		// blockFactor 2 cuts the six items into blocks of two. Block 2 is the second block, keys 3
		// and 4, so blocks count from one.
		ScrollerService s = service(ScrollerService.class, "scr", ITEMS + "<ScrollerSupport blockFactor=\"2\"/>");
		DefaultViewComponentBean b = bean(s, context("scr.block", "2"));
		assertArrayEquals(new Object[] { "pencil", "eraser" }, names(b.getData()));
		// l_item_oidArray holds only the keys of the shown rows, while scroller.total counts all
		// six items.
		assertArrayEquals(new Object[] { 3, 4 }, (Object[]) b.get("l_item_oidArray"));
		assertEquals(6, ((Map<?, ?>) b.get("scroller")).get("total"));
	}

	@Test
	public void listSortsPagesAndPreselects() throws Exception {
		// A list bound to a category through rc, sorted by price with dynamic sorting, paged two
		// at a time and checkable. Its preselection checks the items priced below the request
		// value max.
		ListService s = service(ListService.class, "lst", "<Query class=\"l_item\"><Output attribute=\"l_item_name\"/>"
				+ "<RoleCondition id=\"rc\" role=\"l_item2cat\"/></Query><ScrollerSupport blockFactor=\"2\"/>"
				+ "<SortSupport><Sort by=\"l_item_price\" order=\"asc\" dynamic=\"true\"/></SortSupport><Checkable>true</Checkable>"
				+ "<PreselectionQuery class=\"l_item\"><AttributeCondition id=\"c\" attribute=\"l_item_price\" predicate=\"lt\" input=\"max\"/>"
				+ "<Order attribute=\"l_item_oid\" order=\"asc\"/>"
				+ "</PreselectionQuery>");
		// Category 1, max 1, and a descending price sort from the request, with item 5 as the
		// current row.
		NavigationContext ctx = context("lst.refresh-form-all", "true", "rc.l_cat_oid", "1", "max", "1",
				"lst.sortBy", "l_item_price", "lst.sortOrder", "desc", "lst.current.l_item_oid", "5");
		ListBean b = (ListBean) s.execute(ctx);
		// The checked keys 3 and 4 come from the preselection, whether or not they are on the
		// shown page. Item 5 is the second row shown, so currentIndex is 1 and data[].l_item_name
		// gives its name, ink.
		assertArrayEquals(new Object[] { "fountain pen", "ink" }, names(b.getData()));
		assertArrayEquals(new String[] { "3", "4" }, b.getChecked());
		assertEquals(1, b.getCurrentIndex());
		assertEquals("ink", s.computeParameterValue("data[].l_item_name", ctx));
		assertArrayEquals(new String[] { "3", "4" }, (String[]) s.getFieldValue(formBean, "l_item_oidChecked", ctx));
		// a refresh-form renewing no input of the preselection query keeps the form's checks
		s.execute(context("lst.refresh-form", new HashSet<String>(Arrays.asList("name")), "rc.l_cat_oid", "1", "max", "5"));
		// Although max is now 5, lstChecked still holds 3 and 4, because max is not among the
		// renewed inputs.
		assertArrayEquals(new String[] { "3", "4" }, (String[]) formBean.get("lstChecked"));
	}

	@Test
	public void simpleListFindsTheCurrentRow() throws Exception {
		SimpleListService s = service(SimpleListService.class, "sl", ITEMS);
		DefaultViewComponentBean b = bean(s, context("sl.current.l_item_oid", "4"));
		assertEquals(6, b.getDataSize());
		// In key order, key 4 is the fourth of the six rows, so its index counting from zero is 3.
		assertEquals(3, s.computeParameterValue("currentIndex", context("sl.current.l_item_oid", "4")));
	}

	@Test
	public void checkableListPreselectsTheTagsOfAnItem() throws Exception {
		CheckableListService s = service(CheckableListService.class, "chk", "<Query class=\"l_tag\" emptyPolicy=\"none\">"
				+ "<Output attribute=\"l_tag_name\"/><Order attribute=\"l_tag_oid\" order=\"asc\"/></Query>"
				+ "<PreselectionQuery class=\"l_tag\"><RoleCondition id=\"pre\" role=\"l_tag2item\"/>"
				+ "<Order attribute=\"l_tag_oid\" order=\"asc\"/></PreselectionQuery>");
		// The full list holds tags 10 to 12. The preselection takes the tags linked to item 3,
		// which is only tag 12.
		NavigationContext ctx = context("chk.refresh-form-all", "true", "pre.l_item_oid", "3");
		DefaultViewComponentBean b = bean(s, ctx);
		assertArrayEquals(new String[] { "12" }, (String[]) b.get("checked"));
		assertArrayEquals(new String[] { "10", "11", "12" }, (String[]) b.get("key"));
		assertArrayEquals(new String[] { "12" }, (String[]) s.getFieldValue(formBean, "l_tag_oidChecked", ctx));
		// a refresh-form renewing no input of the preselection query keeps the form's checks
		bean(s, context("chk.refresh-form", new HashSet<String>(Arrays.asList("name")), "pre.l_item_oid", "1"));
		assertArrayEquals(new String[] { "12" }, (String[]) formBean.get("chkChecked"));
		// Renewing pre.l_item_oid reruns the preselection for item 1, whose tags are 10 and 11.
		bean(s, context("chk.refresh-form", new HashSet<String>(Arrays.asList("pre.l_item_oid")), "pre.l_item_oid", "1"));
		assertArrayEquals(new String[] { "10", "11" }, (String[]) formBean.get("chkChecked"));
	}

	@Test
	public void multipleDetailsGivesRowsAndColumns() throws Exception {
		MultipleDetailsService s = service(MultipleDetailsService.class, "md", "<Query class=\"l_item\">"
				+ "<Output attribute=\"l_item_name\"/><AttributeCondition id=\"below\" attribute=\"l_item_price\" predicate=\"lt\"/>"
				+ "<Order attribute=\"l_item_price\" order=\"asc\"/></Query>");
		// The condition has no input attribute, and the request passes its bound under the
		// condition id below. Price below 1 leaves two items, in ascending price order: eraser,
		// then pencil.
		DefaultViewComponentBean b = bean(s, context("below", "1"));
		assertEquals(2, b.getDataSize());
		assertArrayEquals(new Object[] { "eraser", "pencil" }, (Object[]) b.get("l_item_nameArray"));
	}

	@Test
	public void detailsGivesOneRecordOrNone() throws Exception {
		// The second Output follows the l_item2cat role. Its column is named role, underscore,
		// attribute: l_item2cat_l_cat_name.
		DetailsService s = service(DetailsService.class, "det", "<Query class=\"l_item\"><Output attribute=\"l_item_name\"/>"
				+ "<Output path=\"l_item2cat\" attribute=\"l_cat_name\"/><KeyCondition id=\"k\"/></Query>");
		Map<?, ?> row = (Map<?, ?>) bean(s, context("k.l_item_oid", "2")).getData();
		assertEquals("notebook", row.get("l_item_name"));
		assertEquals("Paper", row.get("l_item2cat_l_cat_name"));
		// Without a k.l_item_oid value, the details bean is expected to be empty, with data size
		// 0.
		assertEquals(0, bean(s, context()).getDataSize());
	}

	@Test
	public void alphabetGroupsByFirstCharacter() throws Exception {
		// Items are grouped by the first character of l_item_name into 37 groups. f is at index 5,
		// and the digit 3 is at index 30, which is 26 letters plus 4.
		AlphabetService s = service(AlphabetService.class, "az", ITEMS
				+ "<SearchAttribute>l_item_name</SearchAttribute><UseNumbers>true</UseNumbers>");
		List<?> groups = (List<?>) bean(s, context()).getData();
		assertEquals(37, groups.size());
		assertArrayEquals(new Object[] { "fountain pen" }, (Object[]) ((Map<?, ?>) groups.get(5)).get("l_item_nameArray"));
		assertArrayEquals(new Object[] { "3-ring binder" }, (Object[]) ((Map<?, ?>) groups.get(30)).get("l_item_nameArray"));
		// The expected letter, e, is the earliest letter that any item name starts with.
		assertArrayEquals(new Object[] { "e" }, (Object[]) s.computeParameterValue("data[].letter", context()));
	}

	@Test
	public void calendarPutsTheItemsOnTheirDays() throws Exception {
		// The two conditions take their bounds from the inputs cal.gteq and cal.lteq. Only the
		// items inside March 2024 are expected in the result.
		CalendarService s = service(CalendarService.class, "cal", "<Query class=\"l_item\" emptyPolicy=\"none\">"
				+ "<Output attribute=\"l_item_day\"/><AttributeCondition id=\"f\" attribute=\"l_item_day\" predicate=\"gteq\" input=\"cal.gteq\"/>"
				+ "<AttributeCondition id=\"t\" attribute=\"l_item_day\" predicate=\"lteq\" input=\"cal.lteq\"/></Query>"
				+ "<ShortMonths>true</ShortMonths><ShortWeekdays>true</ShortWeekdays><YearsBlockSize>3</YearsBlockSize>"
				+ "<DateAttribute>l_item_day</DateAttribute>");
		// days counts from zero, so days[3] is 4 March with two items and days[14] is 15 March
		// with one.
		DefaultViewComponentBean b = bean(s, context("cal.inputDate", "2024-03-10"));
		DateBean[] days = (DateBean[]) b.get("date");
		assertEquals(5, b.getDataSize()); // the April item is outside the month
		assertEquals(2, days[3].getDataSize());
		assertEquals(0, days[4].getDataSize());
		assertEquals(1, days[14].getDataSize());
	}

	@Test
	public void hierarchyAttachesItemsAndTagsToTheirParents() throws Exception {
		// The top level is categories sorted by name, five per block. Level items hangs items
		// under each category through l_cat2item, and maxResults caps each category at three
		// items.
		HierarchyService s = service(HierarchyService.class, "h", "<Query class=\"l_cat\" emptyPolicy=\"none\">"
				+ "<Output attribute=\"l_cat_name\"/></Query><ScrollerSupport blockFactor=\"5\"/>"
				+ "<SortSupport><Sort by=\"l_cat_name\" order=\"asc\"/></SortSupport>"
				+ "<Level id=\"items\" parentLevel=\"h\" parentClass=\"l_cat\" class=\"l_item\" associationRole=\"l_cat2item\">"
				+ "<Query class=\"l_item\" maxResults=\"3\"><Output attribute=\"l_item_name\"/><Output path=\"l_item2cat\" attribute=\"l_cat_oid\"/>"
				+ "<RoleCondition id=\"h\" role=\"l_item2cat\"/><Order attribute=\"l_item_name\" order=\"asc\"/></Query></Level>");
		ListBean b = (ListBean) s.execute(context());
		Object[] cats = (Object[]) b.getData();
		assertEquals("Paper", ((Map<?, ?>) cats[0]).get("l_cat_name"));
		// A level's rows sit under its id followed by data, and its count under its id followed by
		// dataSize.
		assertArrayEquals(new Object[] { "3-ring binder", "notebook" }, names(((Map<?, ?>) cats[0]).get("itemsdata")));
		assertEquals(3, ((Map<?, ?>) cats[1]).get("itemsdataSize")); // maxResults per parent
		// Paper sorts first and has key 2, so the keys follow the name order: 2, then 1.
		assertArrayEquals(new Object[] { 2, 1 }, (Object[]) b.get("l_cat_oidArray"));
	}

	@Test
	public void recursiveHierarchyFlattensTheTreeDepthFirst() throws Exception {
		// The root query and the full query share class, output and order. Each node also outputs
		// its parent's key through l_node2parent.
		String query = "class=\"l_node\" emptyPolicy=\"none\"><Output attribute=\"l_node_name\"/>"
				+ "<Output path=\"l_node2parent\" attribute=\"l_node_oid\"/><Order attribute=\"l_node_oid\" order=\"asc\"/>";
		RecursiveHierarchyService s = service(RecursiveHierarchyService.class, "t", "<Query " + query + "</Query><RootQuery "
				+ query + "</RootQuery><ParentAssociationRole>l_node2parent</ParentAssociationRole>");
		NavigationContext ctx = context("t.current.l_node_oid", "5");
		DefaultViewComponentBean b = bean(s, ctx);
		// Each row prints its level, name and hasCurrent flag. A's whole subtree comes before root
		// B, so rows are listed depth-first. With node 5 current, root B and B1 are flagged.
		assertEquals("0root Afalse 1A1false 2A1afalse 0root Btrue 1B1true ", tree(b));
		// a new current key in the same request moves all the flags of the cached bean
		ctx.set("t.current.l_node_oid", "2", Scope.REQUEST);
		assertNull(s.computeParameterValue("x", ctx));
		assertEquals("0root Atrue 1A1true 2A1afalse 0root Bfalse 1B1false ", tree(b));
	}

	/**
	 * Appends each row's level, name and hasCurrent flag, then a space, giving one segment per
	 * row.
	 */
	private static String tree(DefaultViewComponentBean b) {
		StringBuilder tree = new StringBuilder();
		for (Object row : (Object[]) b.getData()) {
			Map<?, ?> m = (Map<?, ?>) row;
			tree.append(m.get("level")).append(m.get("l_node_name")).append(m.get("hasCurrent")).append(' ');
		}
		return tree.toString();
	}
}
