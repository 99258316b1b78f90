// Stand-in for the platform class com.cyderex.commons.base.ImmutablePair.
package com.cyderex.commons.base;

/** Two values read through public final fields. */
public class ImmutablePair<A, B> {

	public final A first;

	public final B second;

	public ImmutablePair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> ImmutablePair<A, B> of(A first, B second) {
		return new ImmutablePair<A, B>(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
