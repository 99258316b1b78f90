/*
 * Runs each validation rule service the way the host does on a page form, once on a passing value
 * and once on a failing one. A helper builds the rule from an XML fragment, and another helper
 * builds a FormValidator over field/value pairs or over an uploaded file. The shared result helper
 * asserts that SKIP always comes with exactly one error and any other policy comes with none. It
 * then returns that error so each test can check its key and message arguments. One session
 * context is shared by every request in a test, which the captcha test needs. The tests that read
 * stored data first write their rows through the domain model's Hibernate data source.
 */
package com.cyderex.components.web.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.data.blob.FileBlob;
import com.cyderex.data.ds.DataSourceRegistry;
import com.cyderex.data.hibernate.HibernateSession;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ObjectValidator;
import com.cyderex.data.validation.ValidationError;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.validation.FormValidator;
import com.cyderex.rtx.validation.ValidationRuleService;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.dom4j.DocumentHelper;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Each rule on one valid and one invalid value, as the host runs it on a page form.
 */
public class ValidationRulesTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own manager over v_app.
	 */
	private final RTXManager manager = new RTXManager(new File("src/test/resources/v_app"));

	/**
	 * Every request() in one test reuses this session, so what computeContent stores (the captcha)
	 * is still there when the later check calls validate.
	 */
	private final ScopedContext session = new ScopedContext();

	/**
	 * The form built last; result() reads its errors, so form() or checkUpload must run before
	 * result().
	 */
	private FormValidator form;

	/**
	 * Each call gives a fresh, empty parameter map but the same session.
	 */
	private NavigationContext request() {
		NavigationContext ctx = new DefaultNavigationContext(manager, new HashMap<String, Object>(), session);
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setSession(new MockHttpSession(null, "s1"));
		// Rules that need the servlet request find a mock one here, with its own mock HTTP session
		// "s1".
		ctx.set("HTTP_SERVLET_REQUEST", req, Scope.REQUEST);
		return ctx;
	}

	/** A new form of the given field values (field, value, field, value, ...). */
	private FormValidator form(Object... fields) {
		// Pairs are read two at a time, so an odd count would fail on fields[i + 1].
		FormBean bean = new FormBean();
		for (int i = 0; i < fields.length; i += 2) {
			bean.set((String) fields[i], fields[i + 1]);
		}
		// The English locale fixes how numbers are parsed, which the type test relies on ("1,234"
		// uses the comma as the grouping separator).
		form = new FormValidator(bean, null, request(), Locale.ENGLISH);
		return form;
	}

	/**
	 * Each rule gets the id "r1" and its own manager over the same v_app directory. A fragment
	 * that does not begin with "<Rule" is wrapped in a Rule element bound to field f. A fragment
	 * that already is a Rule element (as in the mapped-attribute test) is parsed as it stands.
	 */
	private static <T extends ValidationRuleService<?>> T rule(Class<T> type, String descr) throws Exception {
		Constructor<T> c = type.getConstructor(String.class, RTXManager.class, org.dom4j.Element.class);
		return c.newInstance("r1", new RTXManager(new File("src/test/resources/v_app")), DocumentHelper.parseText(
				descr.startsWith("<Rule") ? descr : "<Rule element=\"f\">" + descr + "</Rule>").getRootElement());
	}

	/** Runs the rule on a form holding f=value; returns the single error, or null when it passes. */
	private ValidationError check(ValidationRuleService<?> rule, Object value, Object... others) throws Exception {
		// f always comes first, and the extra pairs follow for rules that read other fields.
		Object[] fields = new Object[others.length + 2];
		fields[0] = "f";
		fields[1] = value;
		System.arraycopy(others, 0, fields, 2, others.length);
		return result(form(fields).validate(rule));
	}

	/** Runs the rule on the form the host builds for a request that uploads a file of that name and size as f. */
	private ValidationError checkUpload(ValidationRuleService<?> rule, String fileName, int size) throws Exception {
		// Writes a zero-filled file of the given size into a new temporary directory, so only its
		// name and length matter.
		File file = new File(Files.createTempDirectory("upload").toFile(), fileName);
		Files.write(file.toPath(), new byte[size]);
		NavigationContext ctx = request();
		ctx.set("f", new FileBlob(file), Scope.REQUEST);
		// The form is built by FormValidator.forRequest from the request context, with the
		// FileBlob under f. Rules therefore see the upload as the host supplies it, not as a value
		// set by hand.
		form = FormValidator.forRequest(ctx, null);
		return result(form.validate(rule));
	}

	private ValidationError result(NextValidationPolicy p) {
		List<ValidationError> errors = form.getErrors();
		// Every check doubles as an assertion that the policy and the error count agree.
		assertEquals(p == NextValidationPolicy.SKIP ? 1 : 0, errors.size());
		return errors.isEmpty() ? null : errors.get(0);
	}

	@Test
	public void captchaRendersAndAcceptsTheAnswerOnce() throws Exception {
		// With only "A" allowed and a fixed length of 4, the answer can only be "AAAA", so "aaaa"
		// passes because case is ignored.
		CaptchaValidationRuleService r = rule(CaptchaValidationRuleService.class,
				"<Config characters=\"A\" minLength=\"4\" maxLength=\"4\" ignoreCase=\"true\"/>");
		r.computeContent(request());
		CaptchaImage image = (CaptchaImage) session.get("captcha.f.jpg");
		assertNotNull(ImageIO.read(image.getInputStream()));
		assertEquals(null, check(r, "aaaa"));
		// The same right answer is refused the second time, so an answer is accepted once only.
		assertEquals("CaptchaValidationRule", check(r, "aaaa").getKey());
	}

	@Test
	public void checkedFieldItemsCountsTheValues() throws Exception {
		// At least two items must be checked: a two-element array passes, and a single value
		// fails.
		CheckedFieldItemsValidationRuleService r = rule(CheckedFieldItemsValidationRuleService.class,
				"<Predicate>min</Predicate><ItemCount>2</ItemCount>");
		assertEquals(null, check(r, new String[] { "1", "2" }));
		ValidationError e = check(r, new String[] { "1" });
		assertEquals("CheckedItemsValidationRule.min", e.getKey());
		// The item count comes back as the string "2", not as a number.
		assertEquals("2", e.getArgs().get("itemCount"));
	}

	@Test
	public void checkedItemsFindsTheCheckedField() throws Exception {
		CheckedItemsValidationRuleService r = rule(CheckedItemsValidationRuleService.class,
				"<Predicate>max</Predicate><ItemCount>1</ItemCount>");
		// The rule finds the checked field by itself: here it is "listChecked", although the rule
		// is bound to f and the form has no f at all.
		assertEquals(NextValidationPolicy.CONTINUE, form("name", "x", "listChecked", new String[] { "3" }).validate(r));
		assertEquals(NextValidationPolicy.SKIP, form("listChecked", new String[] { "3", "4" }).validate(r));
		// The error points at the checked field, not at the rule's element f.
		assertEquals("listChecked", form.getErrors().get(0).getElementId());
	}

	@Test
	public void collectionChecksTheConfiguredList() throws Exception {
		// With "in" and ignoreCase, "GREEN" matches "green" from the list.
		CollectionValidationRuleService r = rule(CollectionValidationRuleService.class,
				"<Predicate>in</Predicate><IgnoreCase>true</IgnoreCase><Values><Value>red</Value><Value>green</Value></Values>");
		assertEquals(null, check(r, "GREEN"));
		ValidationError e = check(r, "blue");
		assertEquals("CollectionValidationRule.in", e.getKey());
		// The values argument lists the items as "green, red", not in the configured order.
		assertEquals("green, red", e.getArgs().get("values"));
	}

	@Test
	public void compareWithAnotherField() throws Exception {
		// Compares f with the value of the field named min, not with a constant.
		CompareValidationRuleService r = rule(CompareValidationRuleService.class,
				"<Predicate>gt</Predicate><ValueProperty>min</ValueProperty>");
		// Compared as strings, "10" would sort before "9", so this pass shows that the comparison
		// is numeric.
		assertEquals(null, check(r, "10", "min", "9"));
		ValidationError e = check(r, "8", "min", "9");
		// The ".property" suffix marks a comparison with another field; the field's name is passed
		// as otherPropertyName.
		assertEquals("CompareValidationRule.gt.property", e.getKey());
		assertEquals("min", e.getArgs().get("otherPropertyName"));
	}

	@Test
	public void creditCardNumber() throws Exception {
		// The rule needs no configuration, so the fragment is empty.
		CreditCardValidationRuleService r = rule(CreditCardValidationRuleService.class, "");
		// Under the Luhn sum of CreditCardValidator, this number's digits add up to 30, counting
		// the doubled 4 as 8 and seven doubled ones as 2 each. The sum is a multiple of 10, so the
		// number is valid. Changing the last digit to 2 raises the sum to 31, which fails.
		assertEquals(null, check(r, "4111 1111 1111 1111"));
		assertEquals("CreditCardValidationRule", check(r, "4111 1111 1111 1112").getKey());
	}

	@Test
	public void eMailAddress() throws Exception {
		EMailValidationRuleService r = rule(EMailValidationRuleService.class, "");
		assertEquals(null, check(r, "jane.doe@mail.example.org"));
		// The domain "example" has no dot, and EMailValidator's pattern needs at least two labels.
		assertEquals("EMailValidationRule", check(r, "jane.doe@example").getKey());
	}

	@Test
	public void formNotEmpty() throws Exception {
		FormNotEmptyValidationRuleService r = rule(FormNotEmptyValidationRuleService.class, "");
		// One non-empty field is enough for the form to pass.
		assertEquals(NextValidationPolicy.CONTINUE, form("a", "", "b", "x").validate(r));
		// A field holding only a space counts as empty too.
		assertEquals(NextValidationPolicy.SKIP, form("a", "", "b", " ").validate(r));
		// The error belongs to the whole form, so it has no element id.
		assertEquals(null, form.getErrors().get(0).getElementId());
	}

	@Test
	public void likeEndsWithAnyPattern() throws Exception {
		// The value lists the endings ".pdf" and ".doc" separated by "|", and the value must end
		// with one of them, ignoring case.
		LikeValidationRuleService r = rule(LikeValidationRuleService.class,
				"<Predicate>endsWith</Predicate><IgnoreCase>true</IgnoreCase><Value>.pdf|.doc</Value>");
		assertEquals(null, check(r, "Report.PDF"));
		assertEquals("LikeValidationRule.endsWith", check(r, "report.txt").getKey());
		// For an upload, the rule checks the uploaded file's name.
		assertEquals("LikeValidationRule.endsWith", checkUpload(r, "report.txt", 10).getKey()); // the upload's name
		// A multipart value is checked by its original filename, "Report.PDF", not by its part
		// name "f".
		assertEquals(null, check(r, new MockMultipartFile("f", "Report.PDF", null, new byte[10]))); // the file's own name
	}

	@Test
	public void mandatoryWhileTheCompanionIsGreater() throws Exception {
		MandatoryValidationRuleService r = rule(MandatoryValidationRuleService.class,
				"<CompanionProperty>c</CompanionProperty><Predicate>gt</Predicate><Value>a</Value>");
		// "a" is not greater than "a", so the condition fails and the empty f is allowed.
		assertEquals(null, check(r, "", "c", "a"));
		// "c" compareTo "a" is 2: the condition holds, so the empty value is missing.
		assertEquals("MandatoryValidationRule", check(r, "", "c", "c").getKey());
	}

	@Test
	public void regularExpressionFindsThePattern() throws Exception {
		RegularExpressionValidationRuleService r = rule(RegularExpressionValidationRuleService.class,
				"<Regex>^[a-z]+/\\d+$</Regex><IgnoreCase>true</IgnoreCase>");
		// The ignoreCase flag lets the capital B match [a-z].
		assertEquals(null, check(r, "Box/12"));
		// Without the slash the pattern does not match.
		assertEquals("RegularExpressionValidationRule", check(r, "box-12").getKey());
	}

	@Test
	public void typeParsesInTheFormLocale() throws Exception {
		TypeValidationRuleService r = rule(TypeValidationRuleService.class, "<Type>short</Type>");
		// In the English locale "1,234" reads as 1234, which fits in a short.
		assertEquals(null, check(r, "1,234"));
		// 40000 is above the largest short, 32767, so the parse fails.
		ValidationError e = check(r, "40,000");
		assertEquals("TypeValidationRule", e.getKey());
		assertEquals("short", e.getArgs().get("type"));
		// The error carries the type and the number pattern expected in the form's locale.
		assertEquals("#,##0", e.getArgs().get("pattern"));
	}

	@Test
	public void valueLengthOfTextAndUpload() throws Exception {
		// The limit "1kb" is given with a unit. The tests around it show that it applies both to
		// text and to uploaded files.
		ValueLengthValidationRuleService r = rule(ValueLengthValidationRuleService.class,
				"<Predicate>max</Predicate><Value>1kb</Value>");
		// Ten characters of text are under the limit.
		assertEquals(null, check(r, "short text"));
		// A 500-byte upload is under the limit.
		assertEquals(null, checkUpload(r, "small.bin", 500));
		ValidationError e = checkUpload(r, "big.bin", 2048);
		assertEquals("ValueLengthValidationRule.blob.max", e.getKey());
		// The 2048-byte size is reported as "2 KB", and the blob variant of the key is used for
		// the upload.
		assertEquals("2 KB", e.getArgs().get("valueLength"));
		// After the failure the upload is no longer in the form bean.
		assertEquals(null, form.getFormBean().get("f"));
	}

	@Test
	public void xsdTypeOfAProviderAndABuiltInType() throws Exception {
		// The type is looked up by its qualified name in the v_codes provider; 100 is its upper
		// bound.
		XsdTypeValidationRuleService r = rule(XsdTypeValidationRuleService.class,
				"<XsdProvider>v_codes</XsdProvider><XsdType>{urn:v}percent</XsdType>");
		assertEquals(null, check(r, "99.5"));
		ValidationError e = check(r, "100.5");
		assertEquals("XsdTypeValidationRule.maxInclusive", e.getKey());
		assertEquals("100", e.getArgs().get("maxInclusive"));
		// A built-in XML Schema type needs no provider, and a non-integer text gets the "invalid"
		// key for that type.
		r = rule(XsdTypeValidationRuleService.class, "<XsdType>{http://www.w3.org/2001/XMLSchema}int</XsdType>");
		assertEquals("XsdTypeValidationRule.invalid.int", check(r, "12x").getKey());
	}
	@Test
	public void passwordStrengthOfAnAttribute() throws Exception {
		// The custom level here asks for a length of at least 8, with at least one digit and one
		// capital letter.
		PasswordStrengthValidationRuleService r = rule(PasswordStrengthValidationRuleService.class,
				"<SecurityLevel>custom</SecurityLevel><MinLength>8</MinLength><UseNumbers>true</UseNumbers>"
						+ "<UseUpperCaseCharacters>true</UseUpperCaseCharacters>");
		// This rule runs on an ObjectValidator over the v_user class instead of a form, and reads
		// the errors from that validator.
		ObjectValidator user = new ObjectValidator(domainModel().getClassModel("v_user"), null, null, null);
		// "Secret123" has 9 characters, a digit and a capital letter.
		assertEquals(NextValidationPolicy.CONTINUE, r.validate(user.setAttribute("v_user_password", "x", "Secret123")));
		// "secret12" has the length and the digits but no capital letter.
		assertEquals(NextValidationPolicy.SKIP, r.validate(user.setAttribute("v_user_password", "x", "secret12")));
		assertEquals("PasswordStrengthValidationRule.custom", user.getErrors().get(0).getKey());
	}

	@Test
	public void xsdTypeOfAMappedAttribute() throws Exception {
		// The fragment is already a Rule element, so rule() uses it as it stands. The type comes
		// from the mapped attribute v_user_level instead of an XsdType element.
		XsdTypeValidationRuleService r = rule(XsdTypeValidationRuleService.class,
				"<Rule element=\"f\" attribute=\"v_user_level\"/>");
		assertEquals(null, check(r, "high"));
		ValidationError e = check(r, "medium");
		assertEquals("XsdTypeValidationRule.enumeration", e.getKey());
		// The enumeration argument lists the allowed values as "low, high".
		assertEquals("low, high", e.getArgs().get("enumeration"));
	}

	@Test
	public void collectionQueriesTheStoredObjects() throws Exception {
		// Removes every stored VUser and saves a single row named "ann", then commits and closes
		// the session. This way the query below sees exactly one user, whatever earlier tests
		// stored.
		HibernateSession s = (HibernateSession) DataSourceRegistry.getDataSource(domainModel()).openSession();
		s.getWrappedSession().createQuery("delete from VUser").executeUpdate();
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("name", "ann");
		s.getWrappedSession().save("VUser", row);
		s.commit();
		s.close();
		// With notIn and a query, the value fails when the query finds a stored v_user with that
		// name.
		CollectionValidationRuleService r = rule(CollectionValidationRuleService.class,
				"<Predicate>notIn</Predicate><DomainClassId>v_user</DomainClassId><Query class=\"v_user\">"
						+ "<AttributeCondition id=\"c\" attribute=\"v_user_name\" predicate=\"eq\" input=\"r1ACond\"/></Query>");
		// No stored user is named "bob", so the value passes.
		assertEquals(null, check(r, "bob"));
		// "ann" is stored, so the value fails with the query variant of the key.
		assertEquals("CollectionValidationRule.notIn.query", check(r, "ann").getKey());
	}

	/**
	 * The domain model comes from the test's manager; collectionQueriesTheStoredObjects asks the
	 * data source registry for the data source of this model.
	 */
	private DomainModel domainModel() throws Exception {
		return manager.getModelService().getDomainModel();
	}
}
