// Stand-in for the platform class com.cyderex.rtx.datasource.NavigationQueryContext.
package com.cyderex.rtx.datasource;

import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

/** Query inputs read when the query runs: values set on it, else request scope, else session scope. */
public class NavigationQueryContext extends DefaultQueryContext {
	private final NavigationContext context;

	public NavigationQueryContext(NavigationContext context) {
		this.context = context;
	}

	@Override
	public Object get(String name) {
		if (contains(name)) {
			return super.get(name);
		}
		Object value = context.get(name, Scope.REQUEST);
		return value != null ? value : context.get(name, Scope.SESSION);
	}
}
