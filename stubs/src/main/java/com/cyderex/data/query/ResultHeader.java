// Stand-in for the platform interface com.cyderex.data.query.ResultHeader.
package com.cyderex.data.query;

import com.cyderex.data.model.Type;

/** One column of a query result. */
public interface ResultHeader {
	String getId();

	String getName();

	Type getType();
}
