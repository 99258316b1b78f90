package com.cyderex.components.web.utility.datasource;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.HybridComponentBean;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.ScopedContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Before;

/** A manager over the query test app (its rows are loaded afresh for each test) and one request per call. */
public abstract class QueryTestSupport {
	protected RTXManager manager;

	@Before
	public void setUpManager() {
		manager = new RTXManager(new File("src/test/resources/query-app"));
	}

	protected static Element descr(String xml) throws Exception {
		return DocumentHelper.parseText("<Component>" + xml + "</Component>").getRootElement();
	}

	/** Executes the service on one request with the given name/value pairs. */
	protected HybridComponentBean run(OperationService service, Object... params) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < params.length; i += 2) {
			map.put((String) params[i], params[i + 1]);
		}
		return (HybridComponentBean) service.execute(new DefaultNavigationContext(manager, map, new ScopedContext()));
	}
}
