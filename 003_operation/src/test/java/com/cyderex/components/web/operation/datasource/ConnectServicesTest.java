/*
 * Runs the connect, disconnect and reconnect services over the item-to-tag association and checks
 * the stored link rows afterwards. Each test builds its service from the shared QUERIES
 * descriptor, which picks source items by name and target tags by key. It runs the service through
 * the inherited run helper and then reads the item's tag ids back with tagsOf.
 */
package com.cyderex.components.web.operation.datasource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyderex.rtx.beans.DefaultOperationBean;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ConnectServicesTest extends DataTestSupport {
	/**
	 * The source condition reads s.name and matches it against o_item_name, and the target key
	 * condition reads t.o_tag_oid, so every run passes those two parameters.
	 */
	private static final String QUERIES = "<AssociationRole>o_item2tag</AssociationRole>"
			+ "<SourceQuery class='o_item'><AttributeCondition id='s.name' attribute='o_item_name'/></SourceQuery>"
			+ "<TargetQuery class='o_tag'><KeyCondition id='t'/></TargetQuery>";

	private List<Object> tagsOf(String item) throws Exception {
		// Returns the tag ids linked to the named item in ascending order, so the assertions
		// compare against sorted lists.
		return sql("select t.o_item2tag from o_item_tag t join o_item i on i.o_item_oid = t.o_tag2item where i.o_item_name = ? order by 1", item);
	}

	@Test
	public void connectLinksEverySourceToEveryTarget() throws Exception {
		// One source item and two target keys give two links, and the bean echoes the keys as an
		// array under targeto_tag_oid.
		DefaultOperationBean bean = run(new ConnectService("c", manager, descr(QUERIES)), "s.name", "pencil", "t.o_tag_oid", new String[] { "11", "12" });
		assertArrayEquals(new Object[] { 11, 12 }, (Object[]) bean.get("targeto_tag_oid"));
		assertEquals(Arrays.asList((Object) 11, 12), tagsOf("pencil"));
	}

	@Test
	public void disconnectRemovesOnlyTheTargetLinks() throws Exception {
		run(new DisconnectService("d", manager, descr(QUERIES)), "s.name", "fountain pen", "t.o_tag_oid", "10");
		// Only the link to tag 10 is removed, and the item's link to tag 11 stays.
		assertEquals(Arrays.asList((Object) 11), tagsOf("fountain pen"));
	}

	@Test
	public void reconnectWithAutomaticDisconnectReplacesAllLinks() throws Exception {
		// With automaticDisconnect, the DisconnectTargetQuery picks the item's current tags
		// through role o_tag2item so they are unlinked, and connecting tag 12 then leaves 12 as
		// the only link.
		run(new ReconnectService("r", manager, descr(QUERIES
				+ "<DisconnectTargetQuery class='o_tag' automaticDisconnect='true'><RoleCondition id='dt' role='o_tag2item'/></DisconnectTargetQuery>")),
				"s.name", "fountain pen", "t.o_tag_oid", "12");
		assertEquals(Arrays.asList((Object) 12), tagsOf("fountain pen"));
	}
}
