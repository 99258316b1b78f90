/*
 * Checks that the no-op operation service, built over the test app folder with an empty Component
 * descriptor, returns a bean whose result code is success.
 */
package com.cyderex.components.web.operation;

import static org.junit.Assert.assertEquals;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.OperationBean;
import com.cyderex.rtx.context.DefaultNavigationContext;

import java.io.File;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class NoOpOperationServiceTest {

	@Test
	public void succeedsWithoutDoingAnything() throws Exception {
		RTXManager manager = new RTXManager(new File("src/test/resources/app"));
		NoOpOperationService noOp = new NoOpOperationService("n", manager, DocumentHelper.parseText("<Component/>").getRootElement());
		OperationBean bean = noOp.execute(DefaultNavigationContext.provideNewEmpty(manager));
		// The bean is cast to Map to read its resultCode entry.
		assertEquals("success", ((java.util.Map<?, ?>) bean).get("resultCode"));
	}
}
