// Stand-in for the platform class com.cyderex.rtx.context.ScopedId.
package com.cyderex.rtx.context;

import java.io.Serializable;

/** The id of a module scope. */
public final class ScopedId implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	private ScopedId(String id) {
		this.id = id;
	}

	public static ScopedId of(String moduleId) {
		return new ScopedId(moduleId);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ScopedId && String.valueOf(id).equals(String.valueOf(((ScopedId) o).id));
	}

	@Override
	public int hashCode() {
		return String.valueOf(id).hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
