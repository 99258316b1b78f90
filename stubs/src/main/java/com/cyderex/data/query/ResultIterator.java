// Stand-in for the platform interface com.cyderex.data.query.ResultIterator.
package com.cyderex.data.query;

import java.util.Iterator;
import java.util.List;

/** The rows of a query; hasNext does not consume, getHeaders stays valid after the end. */
public interface ResultIterator<T> extends Iterator<T> {
	List<? extends ResultHeader> getHeaders();
}
