// Stand-in for the platform class com.cyderex.rtx.datasource.ScrollerSupport.
package com.cyderex.rtx.datasource;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.ResultHeader;
import com.cyderex.data.query.ResultList;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages rows in blocks of blockFactor rows (all rows when it is 0 or less). The block shown is request
 * {@code <ownerId>.block} (1-based), else the one shown last in the session, else 1. The current row is request
 * {@code <ownerId>.current.<keyAttrId>}. The scroller info is a Map: block, blockCount, total, first, last, previous,
 * next, blocks (the window of blockWindow block numbers around the block).
 */
public abstract class ScrollerSupport {
	private final ClassModel classModel;
	private final int blockFactor;
	private final int blockWindow;
	private final Service owner;

	/** The rows of one block, the scroller info and the keys of the block's rows. */
	public static class ScrollerData {
		private final Object[] data;
		private final Map<String, Object> scrollerInfo;
		private final ClassKey blockKeys;

		ScrollerData(Object[] data, Map<String, Object> scrollerInfo, ClassKey blockKeys) {
			this.data = data;
			this.scrollerInfo = scrollerInfo;
			this.blockKeys = blockKeys;
		}

		public Object[] getData() {
			return data;
		}

		public Object getScrollerInfo() {
			return scrollerInfo;
		}

		public ClassKey getBlockKeys() {
			return blockKeys;
		}
	}

	public ScrollerSupport(ClassModel classModel, int blockFactor, int blockWindow, Service owner) {
		this.classModel = classModel;
		this.blockFactor = blockFactor;
		this.blockWindow = blockWindow;
		this.owner = owner;
	}

	public ScrollerSupport(int blockFactor, int blockWindow, Service owner) {
		this(null, blockFactor, blockWindow, owner);
	}

	protected abstract Object convertToBean(List<? extends ResultHeader> headers, Object row) throws RTXException;

	public boolean useFirstItemAsCurrent() {
		return true;
	}

	private int requestedBlock(NavigationContext context) {
		int block = context.getInt(owner.getId() + ".block", 0, Scope.REQUEST);
		if (block <= 0) {
			Object last = context.get(owner.getId() + ".block", Scope.SESSION);
			block = last instanceof Integer ? (Integer) last : 1;
		}
		return block;
	}

	/** Runs the count query, then the data query for the requested block. */
	public ScrollerData computeBlockData(Query dataQuery, Query countQuery, NavigationContext context, DataSourceSession session)
			throws Exception {
		NavigationQueryContext qc = new NavigationQueryContext(context);
		List<Object> count = session.list(countQuery, qc);
		int total = count.isEmpty() ? 0 : ((Number) count.get(0)).intValue();
		int block = Math.min(requestedBlock(context), Math.max(1, blockCount(total)));
		Query q = blockFactor > 0 ? dataQuery.withLimits((block - 1) * blockFactor, blockFactor) : dataQuery;
		ResultList<Object> rows = session.list(q, qc);
		return data(rows.getHeaders(), rows, block, total);
	}

	/** Walks the rows and keeps those of the requested block. */
	public ScrollerData computeBlockData(List<? extends ResultHeader> headers, Iterator<Object> rows, NavigationContext context)
			throws RTXException {
		List<Object> all = new ArrayList<Object>();
		while (rows.hasNext()) {
			all.add(rows.next());
		}
		int block = Math.min(requestedBlock(context), Math.max(1, blockCount(all.size())));
		List<Object> blockRows = blockFactor > 0
				? all.subList(Math.min(all.size(), (block - 1) * blockFactor), Math.min(all.size(), block * blockFactor)) : all;
		return data(headers, blockRows, block, all.size());
	}

	private int blockCount(int total) {
		return blockFactor > 0 ? (total + blockFactor - 1) / blockFactor : (total > 0 ? 1 : 0);
	}

	private ScrollerData data(List<? extends ResultHeader> headers, List<Object> rows, int block, int total) throws RTXException {
		Object[] data = new Object[rows.size()];
		ClassKey keys = classModel == null ? null : ClassKey.of(classModel);
		for (int i = 0; i < data.length; i++) {
			data[i] = convertToBean(headers, rows.get(i));
			if (keys != null) {
				keys.add(rows.get(i));
			}
		}
		int blockCount = blockCount(total);
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("block", block);
		info.put("blockCount", blockCount);
		info.put("total", total);
		int first = total == 0 ? 0 : blockFactor > 0 ? (block - 1) * blockFactor + 1 : 1;
		info.put("first", first);
		info.put("last", total == 0 ? 0 : first + data.length - 1);
		info.put("previous", block > 1 ? block - 1 : null);
		info.put("next", block < blockCount ? block + 1 : null);
		int window = blockWindow > 0 ? blockWindow : Math.max(1, blockCount);
		int from = Math.max(1, Math.min(block - window / 2, blockCount - window + 1));
		List<Integer> blocks = new ArrayList<Integer>();
		for (int b = from; b <= blockCount && blocks.size() < window; b++) {
			blocks.add(b);
		}
		info.put("blocks", blocks.toArray(new Integer[blocks.size()]));
		return new ScrollerData(data, info, keys);
	}

	/** Keeps the block shown in the session, so that the next request starts there. */
	public void updateContext(ScrollerData data, NavigationContext context) {
		if (data != null) {
			context.set(owner.getId() + ".block", ((Map<?, ?>) data.getScrollerInfo()).get("block"), Scope.SESSION);
		}
	}

	/** The key named by request {@code <ownerId>.current.<keyAttrId>} (empty when not given). */
	public ClassKey getCurrentKey(NavigationContext context, Service owner) throws RTXException {
		ClassKey key = ClassKey.of(classModel);
		for (AttributeModel a : classModel.getKeyAttributes()) {
			Object v = context.get(owner.getId() + ".current." + a.getId(), Scope.REQUEST);
			if (v != null && !"".equals(BeanHelper.asString(v))) {
				key.setAttribute(a, BeanHelper.asString(v));
			}
		}
		return key;
	}

	/** The index of the row (a row map or bean) with that key, -1 when none or no data. */
	public int getIndex(Object[] data, ClassKey key) throws RTXException {
		if (data == null || key == null || key.isEmpty()) {
			return -1;
		}
		for (int i = 0; i < data.length; i++) {
			String rowKey = rowKey(data[i]).getStringValue(0);
			if (rowKey != null && rowKey.equals(key.getStringValue(0))) {
				return i;
			}
		}
		return -1;
	}

	private ClassKey rowKey(Object row) throws RTXException {
		ClassKey k = ClassKey.of(classModel);
		for (AttributeModel a : classModel.getKeyAttributes()) {
			Object v = row instanceof Map ? ((Map<?, ?>) row).get(a.getId()) : null;
			if (v == null) {
				v = BeanHelper.getBeanProperty(row, a.getPropertyName(), owner);
			}
			k.setAttribute(a, v);
		}
		return k;
	}

	/** The current key and its index in the data; the first row when none is current and useFirstItemAsCurrent. */
	public ImmutablePair<ClassKey, Integer> getCurrentInfo(Object[] data, NavigationContext context, Service owner) throws RTXException {
		ClassKey key = getCurrentKey(context, owner);
		int index = getIndex(data, key);
		if (index < 0 && useFirstItemAsCurrent() && data != null && data.length > 0) {
			index = 0;
			key = rowKey(data[0]);
		}
		return ImmutablePair.of(key, index);
	}
}
