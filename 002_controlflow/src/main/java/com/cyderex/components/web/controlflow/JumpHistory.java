/*
 * Keeps a stack of jump return points stored in the session: each forward jump pushes the return
 * collector id together with working copies of the request context and the navigation status, and
 * each completed backward jump pops all three. locate finds or creates the instance through the id
 * in the request's "history" parameter, so that id must reach later requests for the same history
 * to be found.
 */
package com.cyderex.components.web.controlflow;

import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.NavigationStatus;
import com.cyderex.rtx.context.RequestContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Stack;

class JumpHistory implements Serializable {

	public static final String JUMP_HISTORY_PARAMETER = "history";

	public static final String BACKWARD_JUMP = "jumpBack";
	
	public static final String BACKWARD_PARAMETERS = "com.cyderex.rtx.jump.BACKWARD_PARAMETERS";

	private static final long serialVersionUID = 1L;

	/**
	 * The three stacks are pushed and popped only together and so keep the same depth; isEmpty and
	 * backwardJumpDone test only this first one.
	 */
	private Deque<String> jumpReturnStack;
	private Stack<RequestContext> contextStack;
	private Stack<NavigationStatus> statusStack;

	static JumpHistory locate(NavigationContext context, boolean createIfNotExists) {
		Object historyId = context.get(JUMP_HISTORY_PARAMETER, Scope.REQUEST);
		if (BeanHelper.isNullOrEmptyString(historyId)) {
			if (createIfNotExists) {
				// Picks the first free session key: if "h1" and "h2" are taken, the loop moves to
				// "h2", then to "h3", and stops there.
				int pos = 2;
				historyId = "h1";
				while(context.getSessionContext().containsKey(historyId)) {
					historyId = "h" + (pos++);
				}
				context.set(JUMP_HISTORY_PARAMETER, historyId, Scope.REQUEST);
			} else {
				return null;
			}
		}
		JumpHistory jumpHistory = (JumpHistory)context.get(historyId, Scope.SESSION);
		// the session may no longer hold the history
		if (createIfNotExists && jumpHistory == null) {
			jumpHistory = new JumpHistory();
			context.set(historyId, jumpHistory, Scope.SESSION);
		}
		return jumpHistory;
	}

	JumpHistory() {
		jumpReturnStack = new ArrayDeque<String>();
		contextStack = new Stack<RequestContext>();
		statusStack = new Stack<NavigationStatus>();
	}

	void jumpForward(String jumpReturnId, NavigationContext context) {
		jumpReturnStack.push(jumpReturnId);
		// The copy drops the history id, the jumpBack flag and the servlet request and response,
		// so copying it back later cannot overwrite those entries of the new request.
		RequestContext requestContext = context.getRequestContext().createWorkingCopy();
		requestContext.remove(JUMP_HISTORY_PARAMETER);
		requestContext.remove(BACKWARD_JUMP);
		requestContext.remove("HTTP_SERVLET_REQUEST");
		requestContext.remove("HTTP_SERVLET_RESPONSE");
		contextStack.push(requestContext);
		statusStack.push(context.getStatus().createWorkingCopy());
	}

	public String getLastJumpReturnId() {
		if (jumpReturnStack.isEmpty()) {
			return null;
		}
		return jumpReturnStack.peek();
	}

	public NavigationStatus getLastNavigationStatus() {
		if (statusStack.isEmpty()) {
			return null;
		}
		return statusStack.lastElement();
	}

	public ScopedContext getLastContext() {
		if (contextStack.isEmpty()) {
			return null;
		}
		return contextStack.lastElement();
	}

	public void backwardJumpDone() {
		if (!jumpReturnStack.isEmpty()) {
			jumpReturnStack.pop();
			contextStack.pop();
			statusStack.pop();
		}
	}

	boolean isEmpty() {
		return jumpReturnStack.isEmpty();
	}
}
