// Stand-in for the platform class com.cyderex.data.query.ResultAdapter.
package com.cyderex.data.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Turns result rows into maps (each value under the header id and the header name) and columns. */
public final class ResultAdapter {
	private ResultAdapter() {
	}

	public static Map<Object, Object> toMap(List<? extends ResultHeader> headers, Object row) {
		Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		Object[] values = row instanceof Object[] ? (Object[]) row : new Object[] { row };
		for (int i = 0; i < headers.size() && i < values.length; i++) {
			ResultHeader h = headers.get(i);
			map.put(h.getId(), values[i]);
			if (h.getName() != null && !map.containsKey(h.getName())) {
				map.put(h.getName(), values[i]);
			}
		}
		return map;
	}

	/** The first row as a map, or null when there is none. */
	public static Map<Object, Object> toMap(ResultIterator<?> iterator) {
		return iterator.hasNext() ? toMap(iterator.getHeaders(), iterator.next()) : null;
	}

	public static List<Map<Object, Object>> toMapList(ResultIterator<?> iterator) {
		List<Map<Object, Object>> list = new ArrayList<Map<Object, Object>>();
		while (iterator.hasNext()) {
			list.add(toMap(iterator.getHeaders(), iterator.next()));
		}
		return list;
	}

	public static Map<ResultHeader, Object[]> transpose(ResultList<?> list) {
		Map<ResultHeader, Object[]> columns = new LinkedHashMap<ResultHeader, Object[]>();
		for (int c = 0; c < list.getHeaders().size(); c++) {
			Object[] column = new Object[list.size()];
			for (int r = 0; r < column.length; r++) {
				Object row = list.get(r);
				column[r] = row instanceof Object[] ? ((Object[]) row)[c] : row;
			}
			columns.put(list.getHeaders().get(c), column);
		}
		return columns;
	}

	/** One column per header from row maps (read by header id); empty arrays when there are no rows. */
	public static Map<ResultHeader, Object[]> transpose(List<? extends ResultHeader> headers, List<Map<Object, Object>> rows) {
		Map<ResultHeader, Object[]> columns = new LinkedHashMap<ResultHeader, Object[]>();
		for (ResultHeader h : headers) {
			Object[] column = new Object[rows.size()];
			for (int r = 0; r < column.length; r++) {
				column[r] = rows.get(r).get(h.getId());
			}
			columns.put(h, column);
		}
		return columns;
	}
}
