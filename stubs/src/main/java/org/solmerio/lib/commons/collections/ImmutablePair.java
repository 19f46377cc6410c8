// Stand-in for the host engine's org.solmerio.lib.commons.collections.ImmutablePair (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Objects;

/** A pair of two values that is not changed after creation. */
public class ImmutablePair<S, T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The first value. */
	protected S first;

	/** The second value. */
	protected T second;

	/** Creates the pair. */
	public ImmutablePair(S first, T second) {
		this.first = first;
		this.second = second;
	}

	/** Returns the first value. */
	public S getFirst() {
		return first;
	}

	/** Returns the second value. */
	public T getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ImmutablePair)) {
			return false;
		}
		ImmutablePair<?, ?> pair = (ImmutablePair<?, ?>) other;
		return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
