// Stand-in for the platform class com.cyderex.xsd.documents.DocumentNode.
package com.cyderex.xsd.documents;

import com.cyderex.xsd.XsdBaseType;

import java.util.List;

/**
 * A leaf (simple-typed or anyType element) of a schema element's tree. The id is the local names
 * below the root joined with '.', e.g. "items.sku".
 */
public class DocumentNode {

	/** Where the node sits: whether a repeating element encloses it. */
	public static class Info {
		private final boolean parentIndexed;

		Info(boolean parentIndexed) {
			this.parentIndexed = parentIndexed;
		}

		public boolean isParentIndexed() {
			return parentIndexed;
		}
	}

	private final String id;
	private final String label;
	private final XsdBaseType type;
	private final boolean maxCardMany;
	private final Info info;

	DocumentNode(List<String> path, XsdBaseType type, boolean maxCardMany, boolean parentIndexed) {
		StringBuilder sb = new StringBuilder();
		for (String step : path) {
			sb.append(sb.length() > 0 ? "." : "").append(step);
		}
		this.id = sb.toString();
		this.label = path.get(path.size() - 1);
		this.type = type;
		this.maxCardMany = maxCardMany;
		this.info = new Info(parentIndexed);
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public XsdBaseType getType() {
		return type;
	}

	public boolean isMaxCardMany() {
		return maxCardMany;
	}

	public Info getInfo() {
		return info;
	}

	@Override
	public String toString() {
		return id;
	}
}
