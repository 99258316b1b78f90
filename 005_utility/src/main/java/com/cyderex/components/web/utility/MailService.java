/*
 * Builds and sends a batch of emails from settings read once out of an XML descriptor, with
 * per-call overrides taken from request-scope context values prefixed by the service id. The
 * constructor fixes the SMTP properties, format flags, templates, placeholder definitions and
 * attachment definitions in final fields. execute merges server overrides into a copy of the
 * properties and pairs each "to" entry with a "from" address. It then checks that every per-mail
 * array has a consistent length and, for each mail index, sets recipients, subject, body and
 * attachments before sending. Per-mail request values follow one rule: a single value applies to
 * every mail, otherwise element i goes to mail i, and all outcomes are collected in the returned
 * MailBean.
 */
package com.cyderex.components.web.utility;

import com.cyderex.components.web.utility.beans.MailBean;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.BlobWithName;
import com.cyderex.data.blob.RemoteBlob;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.blob.Blobs;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.SMTPServer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.dom4j.Element;

/**
 * Stateless across calls: every field is set in the constructor and only read afterwards, so one
 * instance can serve repeated execute calls.
 */
public class MailService extends AbstractService implements OperationService {

	/**
	 * True only when the Format child equals "HTML", ignoring case; it is ignored when noMultipart
	 * is set, because the text-only message factory is used instead.
	 */
	private final boolean htmlFormat;

	/**
	 * When true, messages are created as plain text and addAttachments returns at once, so
	 * configured attachments are never added.
	 */
	private final boolean noMultipart;

	/**
	 * Null rather than empty when the Encoding child is missing or empty, so the message factories
	 * receive either a real charset name or null.
	 */
	private final String encoding;

	/**
	 * Fallback subject, used only when the request supplies no "<id>.subject" value.
	 */
	private final String subjectTemplate;

	/**
	 * Holds the Template resource contents with configuration variables substituted, or, when no
	 * Template path is given, the inline BodyTemplate text without substitution.
	 */
	private final String bodyTemplate;

	/**
	 * Charset for the Template resource and for Blob subject and body templates; when blank,
	 * IOUtils falls back to the platform default encoding.
	 */
	private final String templateEncoding;

	private final String smtpServerId;

	/**
	 * Keyed by the name attribute, so a later Placeholder with the same name replaces an earlier
	 * one.
	 */
	private final Map<String, Element> placeholders;

	/**
	 * Kept in descriptor order, which is the order attachments are added to each message.
	 */
	private final List<Element> attachments;

	/**
	 * Base SMTP properties; execute copies this map before applying request overrides, so one
	 * call's overrides never leak into later calls.
	 */
	private final Map<String, String> properties;

	/**
	 * Constructs a mail service bean instance.
	 * 
	 * @param id
	 *            the service id
	 * @param manager
	 *            the manager
	 * @param descr
	 *            the service descriptor
	 * @throws RTXException if a parsing error occurs
	 */
	public MailService(String id, RTXManager manager, Element descr)
			throws RTXException {
		super(id, manager, descr);
		this.smtpServerId = DescriptorHelper.getChildValue(descr, "SmtpServerId", false, this);

		properties = new HashMap<String, String>();

		// Each Property element contributes a name/value pair, with missing attributes read as
		// empty strings; a repeated name keeps the last value.
		for (Iterator<?> items = descr.selectNodes("Property").iterator(); items
				.hasNext();) {
			Element prop = (Element) items.next();
			properties.put(prop.attributeValue("name", ""), prop
					.attributeValue("value", ""));
		}

		this.encoding = StringUtils.defaultIfEmpty(DescriptorHelper.getChildValue(descr, "Encoding", false, this), null);

		this.htmlFormat = "HTML".equalsIgnoreCase(DescriptorHelper.getChildValue(descr, "Format", false, this));

		this.noMultipart = "true".equalsIgnoreCase(DescriptorHelper.getChildValue(descr, "NoMultipart", false, this));

		this.subjectTemplate = DescriptorHelper.getChildValue(descr, "SubjectTemplate", false, this);

		this.templateEncoding = DescriptorHelper.getChildValue(descr, "TemplateEncoding", false, this);

		// loadTemplate returns null for a blank path, which is what routes control to the inline
		// BodyTemplate branch.
		String tempBodyTemplate = loadTemplate(DescriptorHelper.getChildValue(descr, "Template", false, this));
		if (tempBodyTemplate != null) {
			// Replace template variables
			StrSubstitutor sub = new StrSubstitutor(manager.getConfiguration()
					.getVariables());
			// Replaces ${...} references with the manager's configuration variables, such as a
			// shared signature; this applies only to file-loaded templates.
			tempBodyTemplate = sub.replace(tempBodyTemplate);
		} else {
			tempBodyTemplate = DescriptorHelper.getChildValue(descr, "BodyTemplate", false, this);
		}
		this.bodyTemplate = tempBodyTemplate;

		Map<String, Element> tempPlaceholders = new HashMap<String, Element>();
		for (Iterator<?> items = descr.selectNodes("Placeholders/Placeholder")
				.iterator(); items.hasNext();) {
			Element placeHolder = (Element) items.next();
			tempPlaceholders.put(placeHolder.valueOf("@name"), placeHolder);
		}
		this.placeholders = Collections.unmodifiableMap(tempPlaceholders);

		List<Element> tempAttachments = new ArrayList<Element>();
		for (Iterator<?> items = descr.selectNodes("Attachments/Attachment")
				.iterator(); items.hasNext();) {
			Element attachment = (Element) items.next();
			tempAttachments.add(attachment);
		}
		this.attachments = Collections.unmodifiableList(tempAttachments);
	}

	/**
	 * Executes the mail operation and returns the resulting mail bean.
	 * @see com.cyderex.rtx.components.OperationService#execute(com.cyderex.rtx.context.NavigationContext)
	 */
	public Object execute(NavigationContext context) throws RTXException {
		MailBean bean = new MailBean();
		try {
			// Starts as success and becomes error only for an invalid shared sender, a from/to
			// count mismatch, failed parameter checks or an exception outside the per-mail loop;
			// individual mail failures are recorded without changing it.
			bean.setResultCode("success");
			// Create mail server properties
			Map<String, String> mailProperties = new HashMap<String, String>(properties);
			// Each server setting can be overridden through "<id>.serverHost", "<id>.serverPort"
			// and similar keys; an empty value leaves the descriptor property in place.
			String host = context.getString(getId() + ".serverHost", Scope.REQUEST);
			if (!StringUtils.isEmpty(host))
				mailProperties.put("url", host);
			String port = context.getString(getId() + ".serverPort", Scope.REQUEST);
			if (!StringUtils.isEmpty(port))
				mailProperties.put("port", port);
			String useSsl = context.getString(getId() + ".serverUseSsl", Scope.REQUEST);
			if (!StringUtils.isEmpty(useSsl))
				mailProperties.put("useSsl", useSsl);
			String username = context.getString(getId() + ".serverUsername", Scope.REQUEST);
			if (!StringUtils.isEmpty(username))
				mailProperties.put("username", username);
			String password = context.getString(getId() + ".serverPassword", Scope.REQUEST);
			if (!StringUtils.isEmpty(password)) {
				mailProperties.put("password", password);
				// A password taken from the request is always stored together with
				// ignorePasswordEncryption=true.
				mailProperties.put("ignorePasswordEncryption", "true");
			}
			String protocol = context.getString(getId() + ".serverProtocol", Scope.REQUEST);
			if (!StringUtils.isEmpty(protocol))
				mailProperties.put("mail.transport.protocol", protocol);

			// Create SMTP server
			SMTPServer smtpServer = new SMTPServer(smtpServerId, mailProperties, this);
			
			String[] toAddresses = context.getStringArray(
					getId() + ".to", Scope.REQUEST);
			String[] ccAddresses = context.getStringArray(
					getId() + ".cc", Scope.REQUEST);
			String[] bccAddresses = context.getStringArray(
					getId() + ".bcc", Scope.REQUEST);
			String[] fromAddresses = context.getStringArray(
					getId() + ".from", Scope.REQUEST);

			// With zero or one "from" value, a single sender (that value or the server default) is
			// validated once and copied for every mail; for example three "to" entries and one
			// "from" yield three identical senders.
			if (fromAddresses.length == 0 || fromAddresses.length == 1) {
				// set 'from' address
				String from = context.getString(getId() + ".from", Scope.REQUEST);
				from = StringUtils.defaultIfEmpty(from, smtpServer.getDefaultFrom());
				if (!smtpServer.isValidInternetAddress(from)) {
					bean.addInvalidAddress(from);
					getLog().error("Invalid 'FROM' address '" + from + "'");
					bean.setResultCode("error");
					return bean;
				}
				fromAddresses = new String[toAddresses.length];
				Arrays.fill(fromAddresses, 0, fromAddresses.length, from);
			}

			// Reached with several "from" values, which must pair one-to-one with "to"; two
			// senders for three recipients ends the call before anything is sent.
			if (fromAddresses.length != toAddresses.length) {
				String message = "Size of 'from'(" + fromAddresses.length
						+ ") and 'to'(" + toAddresses.length + ") addresses must be the same";
				logError(message, null);
				bean.setResultCode("error");
				return bean;
			}

			logDebug("Preparing to send '" + toAddresses.length + "' mails");

			// check parameter consistency
			if (!checkParameterCounts(toAddresses.length, context)) {
				bean.setResultCode("error");
				return bean;
			}

			// Each "to" entry is one mail, and an entry may hold several addresses separated by
			// commas or semicolons.
			for (int i = 0; i < toAddresses.length; i++) {
				// Create mail message
				try {
					SMTPServer.MailMessage msg = null;
					if (noMultipart) {
						msg = smtpServer.createNewTextMailMessage(encoding).setFrom(fromAddresses[i]);
					} else {
						msg = smtpServer.createNewMailMessage(htmlFormat, encoding).setFrom(fromAddresses[i]);
					}
	
					// Set 'To, CC, BCC' recipient addresses
					Set<String> invalidAddresses = new HashSet<String>();
					invalidAddresses.addAll(setTo(msg, toAddresses[i]));
					invalidAddresses.addAll(setCC(msg, ccAddresses, false));
					invalidAddresses.addAll(setCC(msg, bccAddresses, true));
		
					// Check if addresses are all valid
					if (!invalidAddresses.isEmpty()) {
						// Any invalid To, CC or BCC address skips this mail only; the failure is
						// recorded and the loop moves on to the next index.
						String failure = "Unable to set recipient addresses : " + ArrayUtils.toString(invalidAddresses.toArray());
						bean.addFailure(failure, null);
						// continue with next mail
					} else {
						// Set mail subject
						setSubject(msg, i, context, bean);
		
						// Set mail body
						setBody(msg, i, context, bean);
		
						// Add attachments
						addAttachments(msg, i, context);
		
						// Send message
						logDebug("Sending mail nr." + (i + 1));
		
						msg.send();
						// A successful send also records a null failure entry alongside the
						// message id.
						bean.addFailure(null, null);
						bean.addMessageId(msg.getMessageId());
					}
				} catch (Throwable e) {
					logError("An exception occurred sending the  mail[" + i + "] to " + toAddresses[i], e);
					if(e instanceof SMTPServer.SendFailedException) {
						SMTPServer.SendFailedException sendFailed = (SMTPServer.SendFailedException)e;
						for(Iterator<?> iterator = sendFailed.getInvalidAddresses().iterator(); iterator.hasNext();) {
							bean.addInvalidAddress(ObjectUtils.toString(iterator.next()));
						}
					}
					bean.addFailure(e.getMessage(), e);
					Throwable cause = e.getCause();
					if(cause != null) {
						// The cause is recorded as a separate entry because its message often
						// carries the underlying transport error.
						bean.addFailure(e.getCause().getMessage(), e.getCause());
					}
				}
			}
		} catch (Exception e) {
			logError("Unable to execute mail service", e);
			bean.setErrorMessage("Unable to execute mail service");
			bean.setException(e);
			bean.setResultCode("error");
		}
		
		
		return bean;
	}

	private Set<String> setTo(SMTPServer.MailMessage msg, String to) throws RTXException {
		return msg.addTo(StringUtils.split(to, ",;"));
	}

	/**
	 * Unlike "to", the CC and BCC arrays are not indexed by mail: every non-blank entry is split
	 * and the full list is added to each message.
	 */
	protected Set<String> setCC(SMTPServer.MailMessage msg,
			String[] addresses, boolean bcc) throws RTXException {
		Set<String> invalidAddresses = new HashSet<String>();
		List<String> addressList = new ArrayList<String>();

		for (int i = 0; i < addresses.length; i++) {
			if (!StringUtils.isBlank(addresses[i])) {
				addressList.addAll(Arrays.asList(StringUtils.split(addresses[i], ",;")));
			}
		}

		if (getLog().isDebugEnabled()) {
			logDebug("Adding '" + (bcc ? "BCC" : "CC")
					+ "' addresses: " + ArrayUtils.toString(addresses));
		}

		if (bcc) {
			invalidAddresses.addAll(msg.addBCC(addressList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)));
		} else {
			invalidAddresses.addAll(msg.addCC(addressList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)));
		}

		return invalidAddresses;
	}

	/**
	 * The subject comes from the request or the descriptor and then has its $$name$$ markers
	 * filled for this mail index before being set and recorded in the bean.
	 */
	protected void setSubject(SMTPServer.MailMessage msg, int mailIndex, NavigationContext context, MailBean bean)
			throws RTXException {
		logDebug("Setting mail subject");
		String subject = getSubjectTemplate(mailIndex, context);
		subject = fillPlaceholders(subject, mailIndex, context);
		msg.setSubject(subject.toString());
		bean.addSubject(subject);
	}

	/**
	 * Same steps as setSubject, but the body is passed with the context to msg.setBody and
	 * recorded in the bean.
	 */
	protected void setBody(SMTPServer.MailMessage msg, int mailIndex, NavigationContext context, MailBean bean)
			throws RTXException {
		logDebug("Setting mail body");
		String body = getBodyTemplate(mailIndex, context);
		body = fillPlaceholders(body, mailIndex, context);
		msg.setBody(body, context);
		bean.addBody(body);
	}

	protected void addAttachments(SMTPServer.MailMessage msg, int mailIndex, NavigationContext context)
			throws RTXException {
		if (attachments == null || attachments.isEmpty() || noMultipart) {
			// save some time and do no processing
			return;
		}

		logDebug("Setting mail attachements");

		for (Iterator<?> iter = attachments.iterator(); iter.hasNext();) {
			Element attachment = (Element) iter.next();

			// "oneToOne" attaches one blob per mail; any other or missing policy attaches every
			// supplied blob to every mail.
			boolean isOneToOne = "oneToOne".equals(attachment.valueOf("@policy"));
			Object[] blobs = BeanHelper.asObjectArray(context.get
					(getId() + "." + attachment.valueOf("@name"), Scope.REQUEST));

			if (ArrayUtils.isEmpty(blobs)) {
				// No value to process
				continue;
			}

			Object[] names = BeanHelper.asObjectArray(context.get
					(getId() + "." + attachment.valueOf("@name") + ".filename", Scope.REQUEST));

			// Names are kept only when there is none, exactly one, or one per blob; three blobs
			// with two names drop all names, so the blobs go unnamed.
			if (names.length > 1 && names.length != blobs.length) {
				// Ignore the binding if blob and file names does not align
				// nor to one-to-many binding
				names = null;
			} 

			String contentType = attachment.attributeValue("contentType");
			// Uses blob mailIndex, or the only blob for all mails; checkParameterCounts has
			// already ensured more than one blob means one per mail.
			if (isOneToOne) {
				// Add only blobs(i)
				Object name = names != null && names.length > 0 
					? (names.length > 1 ? names[mailIndex] : names[0]) 
					: null;
				Blob blob = Blobs.of(blobs.length > 1 ? blobs[mailIndex] : blobs[0], this.getManager());
				blob = computeAttachmentBlob(Blobs.getBlobName(name), blob, attachment, context);
				msg.addAttachment(blob, contentType, context);
			} else {
				// Add all blobs for current message
				for (int i = 0; i < blobs.length; i++) {
					Object name = names != null && names.length > 0 
						? (names.length > 1 ? names[i] : names[0])
						: null;
						Blob blob = Blobs.of(blobs[i], this.getManager());
						blob = computeAttachmentBlob(Blobs.getBlobName(name), blob, attachment, context);
						msg.addAttachment(blob, contentType, context);
				}
			}
		}
	}
	
	/**
	 * An explicit non-blank name always wins; otherwise only a RemoteBlob gets a name derived from
	 * its text, and other blobs are returned unchanged.
	 */
	protected Blob computeAttachmentBlob(String name, Blob blob, Element attachment, NavigationContext context) {
		if (!StringUtils.isBlank(name)) {
			return new BlobWithName(name, blob);
		} else {
			if (blob instanceof RemoteBlob) {
				// no filename has been computed. Try to compute one that is the name of
				// the file in the URL of the connection.
				String path = blob.toString();

				// remove trailing / if any
				if (path.endsWith("/")) {
					path = path.substring(0, path.length() - 1);
				}

				// For a remote value ending "/files/report.pdf/", the trailing slash is removed
				// and "report.pdf" becomes the name; text with no slash leaves the blob unnamed.
				int index = StringUtils.lastIndexOf(path, '/');

				if (index >= 0) {
					name = path.substring(index + 1);
					return new BlobWithName(name, blob);
				}
			}
			return blob;
		}
	}

	/**
	 * Any read failure is wrapped in RTXException, which surfaces from the constructor; the stream
	 * is closed quietly in all cases.
	 */
	protected String loadTemplate(String templateFilePath) throws RTXException {
		if (StringUtils.isBlank(templateFilePath)) {
			return null;
		}

		InputStream in = null;
		try {
			in = getManager().getResourceStream(templateFilePath);
			if (StringUtils.isBlank(templateEncoding)) {
				// use the default (file) encoding
			return IOUtils.toString(in);
			} else {
				return IOUtils.toString(in, templateEncoding);
		}
		} catch (Exception e) {
			throw new RTXException("An error occurred reading the body template '" + templateFilePath + "'", e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * A request "<id>.subject" value overrides subjectTemplate; a String is used as is, a Blob is
	 * read with templateEncoding, and any other type yields an empty subject.
	 */
	protected String getSubjectTemplate(int index, NavigationContext context) throws RTXException {
		Object[] templates = BeanHelper.asObjectArray(context.get
				(getId() + ".subject", Scope.REQUEST));
		if (ArrayUtils.isEmpty(templates)) {
			return subjectTemplate;
		}
		// Use the single template or the one for this mail
		Object template = null;
		if (templates.length == 1) {
			template = templates[0];
		} else {
			template = templates[index];
		}

		if (template instanceof String) {
			return template.toString();
		} else if (template instanceof Blob) {
			Blob blobTemplate = (Blob)template;
			InputStream in = null;
			try {
				in = blobTemplate.getInputStream();
				if (StringUtils.isBlank(templateEncoding)) {
		return IOUtils.toString(in);
				} else {
					return IOUtils.toString(in, templateEncoding);
				}
			} catch (Exception e) {
				throw new RTXException("An error occurred reading the subject template '"
						+ blobTemplate + "'", e);
			} finally {
				IOUtils.closeQuietly(in);
			}
		} else {
			return "";
		}
	}

	/**
	 * Mirrors getSubjectTemplate for "<id>.body", but wraps any Throwable raised while reading a
	 * Blob template.
	 */
	protected String getBodyTemplate(int index, NavigationContext context) throws RTXException {
		Object[] templates = BeanHelper.asObjectArray(context.get
				(getId() + ".body", Scope.REQUEST));
		if (ArrayUtils.isEmpty(templates)) {
			return bodyTemplate;
		}
		// Use the single template or the one for this mail
		Object template = null;
		if (templates.length == 1) {
			template = templates[0];
		} else {
			template = templates[index];
		}

		if (template instanceof String) {
			return template.toString();
		} else if (template instanceof Blob) {
			Blob blobTemplate = (Blob)template;
			InputStream in = null;
			try {
				in = blobTemplate.getInputStream();
				if (StringUtils.isBlank(templateEncoding)) {
		return IOUtils.toString(in);
				} else {
					return IOUtils.toString(in, templateEncoding);
				}
			} catch (Throwable e) {
				throw new RTXException("An error occurred reading the body template '" + blobTemplate + "'", e);
			} finally {
				IOUtils.closeQuietly(in);
			}
		} else {
			return "";
		}
	}

	/**
	 * Markers have the form $$name$$; with no placeholders defined, the text is returned untouched
	 * and markers stay in place.
	 */
	protected String fillPlaceholders(String template, int mailIndex, NavigationContext context) {
		if (placeholders.isEmpty()) {
			return template;
		}

		// Prepend to assure the separator is at odd index
		String[] tokens = StringUtils.splitByWholeSeparator("_" + StringUtils.replace(template, "$$$$", "$$_$$"), "$$");
		for (int i = 0; i < tokens.length; i++) {
			if (i % 2 == 0) {
				continue;
			}

			// A marker whose name is not configured is removed from the text with nothing put in
			// its place.
			Element placeholder = placeholders.get(tokens[i]);
			if (placeholder == null) {
				//remove token without replacing it
				template = StringUtils.replace(template, "$$" + tokens[i] + "$$", "");
				continue;
			}

			// With no request values, the element's own text is the default; a single value serves
			// every mail, otherwise the value at mailIndex is used.
			String[] values = context.getStringArray(getId() + "." + tokens[i], Scope.REQUEST);
			String value = "";
			if (ArrayUtils.isEmpty(values)) {
				//take the default value
			value = placeholder.valueOf(".");
			} else {
				value = values.length == 1 ? values[0] : values[mailIndex];
			}


			// inject the value
			template = StringUtils.replace(template, "$$" + tokens[i] + "$$", StringUtils.defaultString(value,""));
		}
		return template;
	}

	/**
	 * Check the number of mail to send against the number of items Checks that
	 * all the parameter that have more than one value have the same number of
	 * values that the number of mail to send.
	 * 
	 * @param mailCount
	 *            the mail count
	 * @param context
	 *            the NavigationContext
	 * @return true, if successful
	 */
	protected boolean checkParameterCounts(int mailCount, NavigationContext context) {
		// A single mail can take any value count, since index 0 or a lone value is always
		// available.
		if (mailCount <= 1) {
			// allow all params
			return true;
		}

		boolean verified = true;
		StringBuffer failure = new StringBuffer();

		// For three mails, a placeholder with two values fails the check, while one value or three
		// values pass.
		for (Iterator<?> iter = placeholders.values().iterator(); iter.hasNext();) {
			Element placeholder = (Element) iter.next();
			String name = placeholder.valueOf("@name");
			String[] values = context.getStringArray(getId() + "." + name, Scope.REQUEST);
			if (values.length > 1 && values.length != mailCount) {
				verified = false;
				failure.append("Parameter ").append(name).append(": expected ").append(mailCount)
						.append(" items but was ").append(values.length).append("\n");
			}
		}

		// Only oneToOne attachments are checked, because the other policy attaches the whole list
		// to every mail whatever its length.
		for (Iterator<?> iter = attachments.iterator(); iter.hasNext();) {
			Element attachment = (Element) iter.next();
			if ("oneToOne".equals(attachment.valueOf("@policy"))) {
				String name = attachment.valueOf("@name");
				Object[] blobs = BeanHelper.asObjectArray(context.get
						(getId() + "." + name, Scope.REQUEST));
				if (blobs.length > 1 && blobs.length != mailCount) {
					verified = false;
					failure.append("Parameter ").append(name).append(": expected ").append(mailCount)
							.append(" items but was ").append(blobs.length).append("\n");
				}
			}
		}

		// All mismatches are reported in one log entry so that every bad parameter is visible at
		// once.
		if (!verified) {
			String msg = "Mails to send: " + mailCount + "\n" + failure.toString();
			logError(msg, null);
		}

		return verified;
	}
}
