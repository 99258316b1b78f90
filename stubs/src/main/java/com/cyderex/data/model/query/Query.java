// Stand-in for the platform class com.cyderex.data.model.query.Query.
package com.cyderex.data.model.query;

import java.util.ArrayList;
import java.util.List;

/** A query on one domain class: outputs, conditions, order, limits and empty policy (see QueryBuilder). */
public class Query {
	/** One selected value: an attribute of the class, or of the object reached over a role path. */
	public static class Output {
		public final String path;
		public final String attribute;

		public Output(String path, String attribute) {
			this.path = path;
			this.attribute = attribute;
		}
	}

	/** One sort criterion. */
	public static class SortItem {
		public final String attribute;
		public final Order order;
		public final boolean ignoreCase;

		public SortItem(String attribute, Order order, boolean ignoreCase) {
			this.attribute = attribute;
			this.order = order;
			this.ignoreCase = ignoreCase;
		}
	}

	String dataBinding;
	final List<Output> outputs = new ArrayList<Output>();
	Selector selector = new Selector();
	final List<SortItem> sortItems = new ArrayList<SortItem>();
	int maxResults; // the descriptor's, applied by the component that reads it
	int firstResult;
	int blockSize; // the scroller's window (withLimits), the only row limit the data layer applies
	String emptyPolicy = "allEmpty";
	boolean count;

	public String getDataBinding() {
		return dataBinding;
	}

	public List<Output> getOutputs() {
		return outputs;
	}

	public Selector getSelector() {
		return selector;
	}

	public List<SortItem> getSortItems() {
		return sortItems;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public int getFirstResult() {
		return firstResult;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public String getEmptyPolicy() {
		return emptyPolicy;
	}

	public boolean isCount() {
		return count;
	}

	/** A copy sharing the conditions, with its own sort items and limits. */
	public Query copy() {
		Query q = new Query();
		q.dataBinding = dataBinding;
		q.outputs.addAll(outputs);
		q.selector = selector;
		q.sortItems.addAll(sortItems);
		q.maxResults = maxResults;
		q.firstResult = firstResult;
		q.blockSize = blockSize;
		q.emptyPolicy = emptyPolicy;
		q.count = count;
		return q;
	}

	public Query withLimits(int firstResult, int maxResults) {
		Query q = copy();
		q.firstResult = firstResult;
		q.blockSize = maxResults;
		return q;
	}

	public Query withSort(List<SortItem> items) {
		Query q = copy();
		q.sortItems.clear();
		q.sortItems.addAll(items);
		return q;
	}
}
