/*
 * Sends templated mail through a GreenMail SMTPS server started for each test, then checks the
 * per-recipient result list and the messages the server received. The service takes host, port,
 * sender and JavaMail properties from Property elements. It fills $$name$$ placeholders from
 * request parameters and attaches the blob named by an Attachment element.
 */
package com.cyderex.components.web.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.data.blob.ByteArrayBlob;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.ScopedContext;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.dom4j.DocumentHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private GreenMail greenMail;

	@Before
	public void startServer() {
		// A dynamic port avoids clashes with a fixed port, and the timeout gives the server up to
		// 20 seconds to start.
		ServerSetup setup = ServerSetupTest.SMTPS.dynamicPort();
		setup.setServerStartupTimeout(20000);
		greenMail = new GreenMail(setup);
		greenMail.start();
	}

	@After
	public void stopServer() {
		greenMail.stop();
	}

	@Test
	public void sendsOneMailPerRecipientOverTheConfiguredProtocol() throws Exception {
		RTXManager manager = new RTXManager(folder.getRoot());
		// mail.smtps.ssl.trust makes JavaMail accept the test server's certificate for localhost.
		// The order placeholder has a default, none, that goes unused here because the request
		// supplies a value.
		MailService service = new MailService("mail", manager, DocumentHelper.parseText("<MailService>"
				+ "<Property name='url' value='localhost'/><Property name='port' value='" + greenMail.getSmtps().getPort()
				+ "'/><Property name='from' value='shop@example.org'/>"
				+ "<Property name='mail.transport.protocol' value='smtps'/><Property name='mail.smtps.ssl.trust' value='localhost'/>"
				+ "<SubjectTemplate>Order $$order$$</SubjectTemplate><BodyTemplate>Dear $$name$$, order $$order$$ is ready.</BodyTemplate>"
				+ "<Placeholders><Placeholder name='name'/><Placeholder name='order'>none</Placeholder></Placeholders>"
				+ "<Attachments><Attachment name='invoice' contentType='text/plain'/></Attachments></MailService>")
				.getRootElement());
		Map<String, Object> params = new HashMap<String, Object>();
		// Recipients and names are parallel arrays, so the third name goes with the third
		// recipient, which is not a valid address. order is a single value shared by every
		// message.
		params.put("mail.to", new String[] { "ann@example.org", "bob@example.org", "not an address" });
		params.put("mail.name", new String[] { "Ann", "Bob", "Cid" });
		params.put("mail.order", "42");
		params.put("mail.invoice", new ByteArrayBlob("invoice.txt", "total 10".getBytes("UTF-8")));
		DefaultOperationBean bean = (DefaultOperationBean) service.execute(
				new DefaultNavigationContext(manager, params, new ScopedContext()));

		// One failed recipient does not fail the operation. failures holds one entry per
		// recipient: null where sending worked, and an error naming the bad address where it did
		// not.
		assertEquals("success", bean.getResultCode());
		List<?> failures = (List<?>) bean.get("failures");
		assertEquals(3, failures.size());
		assertEquals(null, failures.get(0));
		assertEquals(null, failures.get(1));
		assertTrue(failures.get(2).toString().contains("not an address"));
		MimeMessage[] received = greenMail.getReceivedMessages();
		// Only the two valid recipients got a message, one each. Taking received[1] as the second
		// recipient's mail relies on arrival order.
		assertEquals(2, received.length);
		assertEquals("Order 42", received[1].getSubject());
		assertArrayEquals(new String[] { "bob@example.org" }, new String[] { received[1].getAllRecipients()[0].toString() });
		// The body is the first part and the attachment the second, with the blob's name as file
		// name and its bytes as content.
		MimeMultipart content = (MimeMultipart) received[1].getContent();
		assertEquals("Dear Bob, order 42 is ready.", GreenMailUtil.getBody(content.getBodyPart(0)));
		assertEquals("invoice.txt", content.getBodyPart(1).getFileName());
		assertEquals("total 10", GreenMailUtil.getBody(content.getBodyPart(1)));
	}
}
