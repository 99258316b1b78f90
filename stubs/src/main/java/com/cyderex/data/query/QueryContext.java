// Stand-in for the platform interface com.cyderex.data.query.QueryContext.
package com.cyderex.data.query;

/** The input values of queries, by name. */
public interface QueryContext {
	Object get(String name);

	void set(String name, Object value);
}
