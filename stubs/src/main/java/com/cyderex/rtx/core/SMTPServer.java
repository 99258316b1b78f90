// Stand-in for the platform class com.cyderex.rtx.core.SMTPServer.
package com.cyderex.rtx.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

import com.cyderex.data.blob.Blob;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.NavigationContext;

/**
 * An SMTP server reached through JavaMail. Its settings are the application properties
 * smtp.&lt;serverId&gt;.&lt;key&gt; (smtp.&lt;key&gt; for the default server) overridden by the given map.
 * Keys: url (host), port, useSsl, username, password, from (the default sender),
 * mail.transport.protocol (smtp or smtps); other mail.* keys go to the JavaMail session as they are.
 */
public class SMTPServer {

	private static final String[] KEYS = { "url", "port", "useSsl", "username", "password", "from",
			"mail.transport.protocol" };

	private final Map<String, String> settings = new HashMap<String, String>();

	private final Session session;

	private final String protocol;

	public SMTPServer(String smtpServerId, Map<String, String> properties, Service owner) throws RTXException {
		String prefix = StringUtils.isBlank(smtpServerId) ? "smtp." : "smtp." + smtpServerId.trim() + ".";
		Configuration configuration = owner.getManager().getConfiguration();
		for (String key : KEYS) {
			String value = configuration.getStringProperty(prefix + key);
			if (value != null) {
				settings.put(key, value);
			}
		}
		if (properties != null) {
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				if (entry.getValue() != null) {
					settings.put(entry.getKey(), entry.getValue());
				}
			}
		}
		String host = settings.get("url");
		if (StringUtils.isBlank(host)) {
			throw new RTXException("No host is set for the SMTP server '" + StringUtils.defaultString(smtpServerId) + "'");
		}
		boolean ssl = "true".equalsIgnoreCase(settings.get("useSsl"));
		protocol = StringUtils.defaultIfEmpty(settings.get("mail.transport.protocol"), "smtp");
		Properties props = new Properties();
		for (Map.Entry<String, String> entry : settings.entrySet()) {
			if (entry.getKey().startsWith("mail.")) {
				props.put(entry.getKey(), entry.getValue());
			}
		}
		String p = "mail." + protocol + ".";
		props.put("mail.transport.protocol", protocol);
		props.put(p + "host", host);
		if (!StringUtils.isBlank(settings.get("port"))) {
			props.put(p + "port", settings.get("port").trim());
		}
		if (ssl) {
			props.put(p + "ssl.enable", "true");
		}
		if (!StringUtils.isBlank(settings.get("username"))) {
			props.put(p + "auth", "true");
		}
		props.putIfAbsent(p + "connectiontimeout", "10000");
		props.putIfAbsent(p + "timeout", "10000");
		session = Session.getInstance(props);
	}

	public String getDefaultFrom() {
		return settings.get("from");
	}

	/** True for a syntactically valid address (RFC 822, strict). */
	public boolean isValidInternetAddress(String address) {
		if (StringUtils.isBlank(address)) {
			return false;
		}
		try {
			new InternetAddress(address.trim(), true).validate();
			return true;
		} catch (AddressException e) {
			return false;
		}
	}

	public MailMessage createNewTextMailMessage(String encoding) {
		return new MailMessage(false, false, encoding);
	}

	public MailMessage createNewMailMessage(boolean html, String encoding) {
		return new MailMessage(true, html, encoding);
	}

	/**
	 * A mail being composed: a plain text message, or a multipart one (text or HTML body plus
	 * attachments).
	 */
	public class MailMessage {

		private final boolean multipart;
		private final boolean html;
		private final String encoding;
		private final MimeMessage message = new MimeMessage(session);
		private final List<MimeBodyPart> attachments = new ArrayList<MimeBodyPart>();
		private String body = "";
		private String messageId;

		MailMessage(boolean multipart, boolean html, String encoding) {
			this.multipart = multipart;
			this.html = html;
			this.encoding = StringUtils.defaultIfEmpty(encoding, "UTF-8");
		}

		public MailMessage setFrom(String from) throws RTXException {
			try {
				message.setFrom(new InternetAddress(from, true));
			} catch (MessagingException e) {
				throw new RTXException("Invalid sender address '" + from + "'", e);
			}
			return this;
		}

		/** Adds the valid addresses as recipients and returns the ones that are not valid. */
		public Set<String> addTo(String[] addresses) throws RTXException {
			return addRecipients(Message.RecipientType.TO, addresses);
		}

		public Collection<String> addCC(String[] addresses) throws RTXException {
			return addRecipients(Message.RecipientType.CC, addresses);
		}

		public Collection<String> addBCC(String[] addresses) throws RTXException {
			return addRecipients(Message.RecipientType.BCC, addresses);
		}

		private Set<String> addRecipients(Message.RecipientType type, String[] addresses) throws RTXException {
			Set<String> invalid = new LinkedHashSet<String>();
			if (addresses == null) {
				return invalid;
			}
			for (String address : addresses) {
				if (StringUtils.isBlank(address)) {
					continue;
				}
				if (!isValidInternetAddress(address)) {
					invalid.add(address);
					continue;
				}
				try {
					message.addRecipient(type, new InternetAddress(address.trim(), true));
				} catch (MessagingException e) {
					throw new RTXException("Unable to add the recipient '" + address + "'", e);
				}
			}
			return invalid;
		}

		public void setSubject(String subject) throws RTXException {
			try {
				message.setSubject(subject, encoding);
			} catch (MessagingException e) {
				throw new RTXException("Unable to set the subject", e);
			}
		}

		public void setBody(String body, NavigationContext context) throws RTXException {
			this.body = StringUtils.defaultString(body);
		}

		/**
		 * Attaches the blob's content under its name, with the given content type, else the
		 * blob's own, else application/octet-stream.
		 */
		public void addAttachment(Blob blob, String contentType, NavigationContext context) throws RTXException {
			if (blob == null) {
				return;
			}
			if (!multipart) {
				throw new RTXException("A text mail message takes no attachments");
			}
			InputStream in = null;
			try {
				in = blob.getInputStream();
				String type = StringUtils.defaultIfEmpty(contentType,
						StringUtils.defaultIfEmpty(blob.getContentType(), "application/octet-stream"));
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new ByteArrayDataSource(IOUtils.toByteArray(in), type)));
				if (!StringUtils.isBlank(blob.getName())) {
					part.setFileName(blob.getName());
				}
				attachments.add(part);
			} catch (IOException | com.cyderex.data.DataException e) {
				throw new RTXException("Unable to read the attachment " + blob, e);
			} catch (MessagingException e) {
				throw new RTXException("Unable to attach " + blob, e);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}

		/** Sends the mail through the server; rejected recipients raise a SendFailedException. */
		public void send() throws RTXException {
			try {
				String subtype = html ? "html" : "plain";
				if (multipart) {
					MimeMultipart content = new MimeMultipart();
					MimeBodyPart text = new MimeBodyPart();
					text.setText(body, encoding, subtype);
					content.addBodyPart(text);
					for (MimeBodyPart attachment : attachments) {
						content.addBodyPart(attachment);
					}
					message.setContent(content);
				} else {
					message.setText(body, encoding, subtype);
				}
				message.saveChanges();
				Transport transport = session.getTransport(protocol);
				try {
					transport.connect(settings.get("username"), settings.get("password"));
					transport.sendMessage(message, message.getAllRecipients());
				} finally {
					transport.close();
				}
				messageId = message.getMessageID();
			} catch (javax.mail.SendFailedException e) {
				throw new SendFailedException(e);
			} catch (MessagingException e) {
				throw new RTXException("Unable to send the mail: " + e.getMessage(), e);
			}
		}

		public String getMessageId() {
			return messageId;
		}
	}

	/** A mail the server did not take, with the addresses it rejected. */
	public static class SendFailedException extends RTXException {

		private static final long serialVersionUID = 1L;

		private final List<String> invalidAddresses = new ArrayList<String>();

		SendFailedException(javax.mail.SendFailedException cause) {
			super("The mail was not sent: " + cause.getMessage(), cause);
			if (cause.getInvalidAddresses() != null) {
				for (Address address : cause.getInvalidAddresses()) {
					invalidAddresses.add(address.toString());
				}
			}
		}

		public Collection<String> getInvalidAddresses() {
			return invalidAddresses;
		}
	}
}
