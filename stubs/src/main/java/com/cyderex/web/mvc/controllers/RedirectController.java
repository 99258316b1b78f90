// Stand-in for the platform class com.cyderex.web.mvc.controllers.RedirectController.
package com.cyderex.web.mvc.controllers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.context.ModifiableNavigationStatus;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.NavigationStatus;
import com.cyderex.rtx.context.RequestContext;
import com.cyderex.rtx.context.Scope;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Only the redirect record between projects ("<project>.<element>" ids) is stood in for.
 */
public class RedirectController {

	/** Request key under which the redirect to follow is kept; the host redirects to it. */
	public static final class ContextKey {

		private final String name;

		ContextKey(String name) {
			this.name = name;
		}

		public void set(NavigationContext context, RedirectInfo info) {
			context.set(name, info, Scope.REQUEST);
		}
	}

	/**
	 * A redirect from one project's element to another's, kept in the session under its id (the
	 * "orig" request value of the target request). The origin's request values and status are
	 * saved when it is made, so the navigation can be restored on the way back.
	 */
	public static class RedirectInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		public static final ContextKey CONTEXT_KEY = new ContextKey("com.cyderex.web.mvc.REDIRECT_INFO");

		private String id;
		private String from;
		private String to;
		private Map<String, Object> values;
		private transient RequestContext originRequest;
		private transient NavigationStatus originStatus;

		public RedirectInfo(String from, String to, Map<String, Object> values, NavigationContext context) {
			this.from = from;
			this.to = to;
			this.values = values != null ? new HashMap<String, Object>(values) : new HashMap<String, Object>();
			this.originRequest = context.getRequestContext().createWorkingCopy();
			this.originStatus = context.getStatus().createWorkingCopy();
		}

		/** Stores this redirect in the session under the first free id r1, r2, ... and marks it to be followed. */
		public void register(NavigationContext context) {
			int n = 1;
			while (context.getSessionContext().containsKey("r" + n)) {
				n++;
			}
			id = "r" + n;
			context.set(id, this, Scope.SESSION);
			CONTEXT_KEY.set(context, this);
		}

		/** Turns this redirect round: it now leads from jumpFromId back to the origin, carrying params. */
		public void jumpBack(String jumpFromId, Map<String, Object> params) throws RTXException {
			if (from == null) {
				throw new RTXException("The redirect to '" + to + "' records no origin to jump back to");
			}
			to = from;
			from = jumpFromId;
			values = new HashMap<String, Object>(params);
		}

		/** Puts back the request values and the navigation status saved at the origin. */
		public void restoreOriginNavigation(NavigationContext context) {
			if (originRequest != null) {
				context.getRequestContext().setAll(originRequest);
			}
			if (originStatus != null) {
				((ModifiableNavigationStatus) context.getStatus()).set(originStatus);
			}
		}

		public String getTo() {
			return to;
		}

		@Override
		public String toString() {
			return "RedirectInfo[" + id + ": " + from + " -> " + to + " " + values + "]";
		}
	}
}
