// Stand-in for the host engine's org.solmerio.lib.commons.collections.Pair (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

/** A pair of two values that may be changed. */
public class Pair<S, T> extends ImmutablePair<S, T> {

	private static final long serialVersionUID = 1L;

	/** Creates the pair. */
	public Pair(S first, T second) {
		super(first, second);
	}

	/** Creates a pair. */
	public static <S, T> Pair<S, T> createPair(S first, T second) {
		return new Pair<>(first, second);
	}

	/** Sets the first value. */
	public void setFirst(S first) {
		this.first = first;
	}

	/** Sets the second value. */
	public void setSecond(T second) {
		this.second = second;
	}
}
