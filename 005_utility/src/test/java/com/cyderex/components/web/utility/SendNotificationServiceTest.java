/*
 * Sends one push notification to iOS and Android devices through local APNs and FCM gateways run
 * by PushStandIns, then checks what each gateway recorded. The gateways start once per class with
 * keys written beside the JVM trust store. Each test builds an application folder holding the
 * client certificate and a domain model with one NotificationProvider per platform. The test also
 * waits for the APNs connection's monitoring thread to end once sending is done.
 */
package com.cyderex.components.web.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.stubs.push.PushStandIns;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs in its own surefire execution: the JVM maps the gateway names to the loopback address
 * (jdk.net.hosts.file) and trusts the stand-ins' certificate (javax.net.ssl.trustStore).
 */
public class SendNotificationServiceTest {

	/**
	 * This fixed iOS device token is expected at the start of the recorded APNs entry.
	 */
	private static final String IOS_TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

	/**
	 * Shared by all tests, since the gateways run once per class.
	 */
	private static PushStandIns standIns;

	private static File keys;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startStandIns() throws Exception {
		// The keys are written next to the trust store named by the JVM property, so the gateways'
		// certificate and client.p12 use that store's password.
		keys = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
		PushStandIns.makeKeys(keys, System.getProperty("javax.net.ssl.trustStorePassword"));
		standIns = new PushStandIns(keys, System.getProperty("javax.net.ssl.trustStorePassword"));
		standIns.start();
	}

	@AfterClass
	public static void stopStandIns() {
		standIns.stop();
	}

	@Test
	public void pushesToBothPlatformsAndReportsTheFcmError() throws Exception {
		File app = folder.getRoot();
		new File(app, "work").mkdirs();
		// The iOS provider's relative certificate path is looked up under the application's work
		// folder, so the client keystore is copied there.
		Files.copy(new File(keys, "client.p12").toPath(), new File(app, "work/client.p12").toPath());
		// The model declares one provider per platform: iOS in sandbox mode with the certificate,
		// and Android with an API key.
		Files.write(new File(app, "model.xml").toPath(), ("<DomainModel id='u_push'>"
				+ "<ServiceDataProvider type='NotificationProvider' id='ios' platform='iOS' sandbox='true'"
				+ " certificateFilePath='client.p12' certificatePassPhrase='" + System.getProperty("javax.net.ssl.trustStorePassword") + "'/>"
				+ "<ServiceDataProvider type='NotificationProvider' id='android' platform='Android' apiKey='u-test-key'/>"
				+ "</DomainModel>").getBytes("UTF-8"));
		RTXManager manager = new RTXManager(app);
		SendNotificationService service = new SendNotificationService("push", manager, DocumentHelper.parseText(
				"<SendNotificationService><NotificationName>orderShipped</NotificationName>"
						+ "<Parameter name='order' value='42'/><Parameter name='time_to_live' value='60'/>"
						+ "</SendNotificationService>").getRootElement());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("push.title", "Shipped");
		params.put("push.message", "Your order left");
		// Device ids and platforms are parallel arrays, and the third Android token is malformed.
		params.put("push.notificationDeviceIds", new String[] { IOS_TOKEN, "fcm-token_0123456789abcdef", "bad token!" });
		params.put("push.platform", new String[] { "iOS", "Android", "Android" });
		DefaultOperationBean bean = (DefaultOperationBean) service.execute(
				new DefaultNavigationContext(manager, params, new ScopedContext()));

		// The rejected token makes the operation an error whose message carries the FCM error
		// name, while the other sends still go out.
		assertEquals("error", bean.getResultCode());
		assertTrue(bean.getException().getMessage().contains("- InvalidRegistration"));
		// Exactly one FCM message is recorded. The order Parameter appears in its data as
		// wr-p-order, and time_to_live appears at top level as the number 60.
		assertEquals(1, standIns.getFcmMessages().size());
		assertEquals("42", standIns.getFcmMessages().get(0).get("data").get("wr-p-order").asText());
		assertEquals(60, standIns.getFcmMessages().get(0).get("time_to_live").asInt());
		// APNs delivery is asynchronous, so the test polls for up to 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && standIns.getApnsNotifications().isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, standIns.getApnsNotifications().size());
		// A recorded APNs entry is the token, a space and the JSON payload, which names the
		// notification under wr-name.
		assertTrue(standIns.getApnsNotifications().get(0).startsWith(IOS_TOKEN + " {"));
		assertTrue(standIns.getApnsNotifications().get(0).contains("\"wr-name\":\"orderShipped\""));
		// the APNs service is stopped after use, which ends its connection's monitoring thread
		for (int i = 0; i < 50 && apnsConnectionThreadAlive(); i++) {
			Thread.sleep(100);
		}
		assertFalse(apnsConnectionThreadAlive());
	}

	/**
	 * Returns true while any live thread's name starts with MonitoringThread.
	 */
	private static boolean apnsConnectionThreadAlive() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.isAlive() && thread.getName().startsWith("MonitoringThread")) {
				return true;
			}
		}
		return false;
	}
}
