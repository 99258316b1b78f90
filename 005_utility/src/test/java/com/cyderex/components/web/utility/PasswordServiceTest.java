/*
 * Generates one password from the configured size and minimum counts, then checks its length and
 * its character classes.
 */
package com.cyderex.components.web.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.HybridComponentBean;
import com.cyderex.rtx.context.DefaultNavigationContext;

import java.io.File;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class PasswordServiceTest {

	@Test
	public void generatesThePasswordWithTheRequiredCharacters() throws Exception {
		RTXManager manager = new RTXManager(new File("target"));
		// With MinUpperCaseCharacters at 0 no capitals appear, as the pattern below requires. Only
		// # and ! count as special characters.
		PasswordService service = new PasswordService("pw", manager, DocumentHelper.parseText("<PasswordService>"
				+ "<PasswordSize>10</PasswordSize><MinDigits>3</MinDigits><MinUpperCaseCharacters>0</MinUpperCaseCharacters>"
				+ "<MinSpecialCharacters>2</MinSpecialCharacters><SpecialCharacters>#!</SpecialCharacters>"
				+ "</PasswordService>").getRootElement());
		HybridComponentBean bean = (HybridComponentBean) service.execute(DefaultNavigationContext.provideNewEmpty(manager));

		String password = (String) bean.get("password");
		// The password is both the bean's password property and its data.
		assertEquals(password, bean.getData());
		assertEquals(10, password.length());
		assertTrue(password, password.matches("[a-z0-9#!]*"));
		// At least 3 of the 10 characters are digits and at least 2 are # or !; the remaining
		// positions may hold any allowed character.
		assertTrue(password, password.replaceAll("[^0-9]", "").length() >= 3);
		assertTrue(password, password.replaceAll("[^#!]", "").length() >= 2);
	}
}
