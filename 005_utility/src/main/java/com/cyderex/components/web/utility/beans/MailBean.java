package com.cyderex.components.web.utility.beans;

import com.cyderex.rtx.beans.DefaultOperationBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of the mail operation. Per mail sent it collects the subject, body and message id;
 * per mail tried, a failure entry (a null message when the mail was sent); and the rejected
 * addresses. They are the bean properties invalidAddresses, failures, failureCauses, messageIds,
 * subjects and bodies.
 */
public class MailBean extends DefaultOperationBean {

	private static final long serialVersionUID = 1L;

	public MailBean() {
		put("invalidAddresses", new ArrayList<String>());
		put("failures", new ArrayList<String>());
		put("failureCauses", new ArrayList<Throwable>());
		put("messageIds", new ArrayList<String>());
		put("subjects", new ArrayList<String>());
		put("bodies", new ArrayList<String>());
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> list(String name) {
		return (List<T>) get(name);
	}

	public void addInvalidAddress(String address) {
		list("invalidAddresses").add(address);
	}

	public void addFailure(String message, Throwable cause) {
		list("failures").add(message);
		list("failureCauses").add(cause);
	}

	public void addMessageId(String messageId) {
		list("messageIds").add(messageId);
	}

	public void addSubject(String subject) {
		list("subjects").add(subject);
	}

	public void addBody(String body) {
		list("bodies").add(body);
	}
}
