/*
 * Shared fixtures for the web-service tests: a runtime manager over the test app folder,
 * descriptors parsed from XML text, request contexts built from key/value pairs, and helpers that
 * reset w_cust and w_addr, store two customers and read one back as a plain map. storeCustomers
 * and loadCustomer each open their own data source session and close it before returning. A test
 * calls storeCustomers first, passes the returned keys to the services under test, then checks the
 * stored rows through loadCustomer.
 */
package com.cyderex.components.web.ws;

import com.cyderex.data.blob.ByteArrayBlob;
import com.cyderex.data.ds.DataSourceRegistry;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.ClassData;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.ScopedContext;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/** What the job, XML and import/export tests share: the app folder, descriptors and request contexts. */
public final class WsTestSupport {

	private WsTestSupport() {
	}

	public static RTXManager manager() {
		// The relative path resolves against the working directory, so tests must run from the
		// module folder; each call builds a fresh manager.
		return new RTXManager(new File("src/test/resources/w_app"));
	}

	public static Element descr(String xml) throws Exception {
		// Returns the root element, such as the <Operation> the services take; malformed text
		// throws a dom4j DocumentException.
		return DocumentHelper.parseText(xml).getRootElement();
	}

	/** A request context holding the given key/value pairs. */
	public static NavigationContext request(RTXManager manager, Object... keyValues) {
		Map<String, Object> params = new HashMap<String, Object>();
		// Arguments alternate key and value, so request(m, "a", 1, "b", 2) gives {a=1, b=2}; an
		// odd count fails on keyValues[i + 1], a non-String key fails the cast, and a repeated key
		// keeps its last value.
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put((String) keyValues[i], keyValues[i + 1]);
		}
		return new DefaultNavigationContext(manager, params, new ScopedContext());
	}

	/** Empties w_cust and w_addr, then stores Ann (with an address in Rome and a photo) and Bob; returns their keys. */
	public static Object[] storeCustomers(RTXManager manager) throws Exception {
		DomainModel dm = manager.getModelService().getDomainModel();
		ClassModel cust = dm.getClassModel("w_cust");
		ClassModel addr = dm.getClassModel("w_addr");
		DataSourceSession session = DataSourceRegistry.getDataSource(dm).openSession();
		try {
			// Clearing both classes first makes every run start from the same rows, whatever
			// earlier tests imported.
			session.createPersister(cust, null).deleteAll();
			session.createPersister(addr, null).deleteAll();
			ClassData rome = new ClassData();
			rome.set(dm.getAttributeModel("w_addr_city"), "Rome");
			// The address is created first so that its key exists when Ann's w_cust2addr role is
			// set below.
			ClassKey romeKey = ClassKey.of(addr).setFrom(session.createPersister(addr, null).create(rome));
			ClassData ann = new ClassData();
			ann.set(dm.getAttributeModel("w_cust_name"), "Ann");
			ann.set(dm.getAttributeModel("w_cust_vip"), Boolean.TRUE);
			ann.set(dm.getAttributeModel("w_cust_since"), java.sql.Date.valueOf("2020-01-02"));
			ann.set(dm.getAttributeModel("w_cust_credit"), new BigDecimal("12.50"));
			ann.set(dm.getAttributeModel("w_cust_note"), "old");
			ann.set(dm.getAttributeModel("w_cust_lang"), "en");
			ann.set(dm.getAttributeModel("w_cust_photo"), new ByteArrayBlob("ann.txt", "hello".getBytes("UTF-8")));
			ann.set(dm.getAssociationRoleModel("w_cust2addr"), romeKey);
			ClassData bob = new ClassData();
			bob.set(dm.getAttributeModel("w_cust_name"), "Bob");
			bob.set(dm.getAttributeModel("w_cust_vip"), Boolean.FALSE);
			// create returns the new row's key values as a map; only its oid is kept and returned.
			Object annKey = ((Map<?, ?>) session.createPersister(cust, null).create(ann)).get("oid");
			Object bobKey = ((Map<?, ?>) session.createPersister(cust, null).create(bob)).get("oid");
			// If any step above throws, nothing is committed, and the finally block still closes
			// the session.
			session.commit();
			return new Object[] { annKey, bobKey };
		} finally {
			session.close();
		}
	}

	/** The stored customer with the given key, as a map of its properties (roles as lists of maps). */
	public static Map<?, ?> loadCustomer(RTXManager manager, Object key) throws Exception {
		DomainModel dm = manager.getModelService().getDomainModel();
		DataSourceSession session = DataSourceRegistry.getDataSource(dm).openSession();
		try {
			ClassModel cust = dm.getClassModel("w_cust");
			Map<?, ?> bean = (Map<?, ?>) session.get(cust, ClassKey.of(cust).setAttribute(dm.getAttributeModel("w_cust_oid"), key));
			Map<Object, Object> copy = new HashMap<Object, Object>();
			for (Map.Entry<?, ?> e : bean.entrySet()) {
				// Collection values, such as role contents, are copied into ArrayLists so callers
				// can cast them to List, as the import test does with addresses.
				copy.put(e.getKey(), e.getValue() instanceof java.util.Collection
						? new java.util.ArrayList<Object>((java.util.Collection<?>) e.getValue()) : e.getValue());
			}
			return copy;
		} finally {
			session.close();
		}
	}
}
