// Stand-in for the platform class com.cyderex.data.query.ResultList.
package com.cyderex.data.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** The rows of a query, with their headers. */
public class ResultList<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;
	private final List<? extends ResultHeader> headers;

	public ResultList(List<? extends ResultHeader> headers, Collection<? extends T> rows) {
		super(rows);
		this.headers = headers;
	}

	public List<? extends ResultHeader> getHeaders() {
		return headers;
	}

	public ResultIterator<T> resultIterator() {
		final Iterator<T> it = iterator();
		return new ResultIterator<T>() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public T next() {
				return it.next();
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}

			public List<? extends ResultHeader> getHeaders() {
				return headers;
			}
		};
	}
}
