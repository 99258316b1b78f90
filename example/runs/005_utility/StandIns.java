import com.cyderex.example.Run;
import com.cyderex.rtx.RTXManager;
import com.cyderex.stubs.push.PushStandIns;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Runs a run file of this folder with the outside servers it needs, on loopback (see with-stand-ins.sh):
 * "mail": GreenMail (SMTPS on localhost:3465), then prints the mails it received;
 * "push": the APNs and FCM stand-ins (keys made with keytool in the folder given), then prints what they took.
 */
public class StandIns {

	public static void main(String[] args) throws Exception {
		File runFile = new File(args[1]).getAbsoluteFile();
		GreenMail greenMail = null;
		PushStandIns push = null;
		if ("mail".equals(args[0])) {
			ServerSetup setup = new ServerSetup(3465, "localhost", "smtps");
			setup.setServerStartupTimeout(20000);
			greenMail = new GreenMail(setup);
			greenMail.start();
		} else {
			File keys = new File(args[2]);
			PushStandIns.makeKeys(keys, "changeit");
			push = new PushStandIns(keys, "changeit");
			push.start();
		}
		try {
			Document doc = new SAXReader().read(runFile);
			String app = doc.getRootElement().attributeValue("app");
			Run run = new Run(new RTXManager(app == null ? runFile.getParentFile() : new File(runFile.getParentFile(), app)),
					System.out);
			int n = 0;
			for (Object o : doc.getRootElement().elements("Request")) {
				run.request((Element) o, ++n);
			}
			if (greenMail != null) {
				System.out.println("== Received by the SMTP server");
				Set<String> seen = new HashSet<String>(); // one copy per mailbox: print each mail once
				for (MimeMessage message : greenMail.getReceivedMessages()) {
					if (!seen.add(message.getMessageID())) {
						continue;
					}
					System.out.println("  to " + InternetAddress.toString(message.getAllRecipients()) + " from "
							+ InternetAddress.toString(message.getFrom()) + ": " + message.getSubject());
					if (message.getContent() instanceof Multipart) {
						Multipart parts = (Multipart) message.getContent();
						for (int i = 0; i < parts.getCount(); i++) {
							String name = parts.getBodyPart(i).getFileName();
							System.out.println("    " + (name == null ? "body" : "attachment " + name) + ": "
									+ GreenMailUtil.getBody(parts.getBodyPart(i)));
						}
					} else {
						System.out.println("    body: " + GreenMailUtil.getBody(message));
					}
				}
			} else {
				Thread.sleep(1000); // the APNs connection is written asynchronously
				System.out.println("== Taken by the push stand-ins");
				for (String notification : push.getApnsNotifications()) {
					System.out.println("  APNs: " + notification);
				}
				for (Object message : push.getFcmMessages()) {
					System.out.println("  FCM: " + message);
				}
			}
		} finally {
			if (greenMail != null) {
				greenMail.stop();
			} else {
				push.stop();
			}
		}
		System.exit(0);
	}
}
