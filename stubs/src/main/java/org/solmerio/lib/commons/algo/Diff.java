// Stand-in for the host engine's org.solmerio.lib.commons.algo.Diff (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Computes the difference of two lists (via their longest common subsequence). */
public class Diff {

	private Diff() {
		// static helpers only
	}

	/** Returns the delta that turns the first list into the second one. */
	public static <T> Delta<T> computeDelta(List<T> first, List<T> second) {
		int n = first.size();
		int m = second.size();
		int[][] common = new int[n + 1][m + 1];
		for (int i = n - 1; i >= 0; i--) {
			for (int j = m - 1; j >= 0; j--) {
				if (Objects.equals(first.get(i), second.get(j))) {
					common[i][j] = common[i + 1][j + 1] + 1;
				} else {
					common[i][j] = Math.max(common[i + 1][j], common[i][j + 1]);
				}
			}
		}
		Delta<T> delta = new Delta<>();
		int i = 0;
		int j = 0;
		while (i < n || j < m) {
			if (i < n && j < m && Objects.equals(first.get(i), second.get(j))) {
				i++;
				j++;
			} else if (j < m && (i == n || common[i][j + 1] >= common[i + 1][j])) {
				delta.add(j + 1, second.get(j));
				j++;
			} else {
				delta.add(-(i + 1), first.get(i));
				i++;
			}
		}
		return delta;
	}

	/**
	 * The changes between two lists. Each change has a position: a positive position p means the element was added at
	 * index p - 1 of the second list, a negative position -p means it was removed from index p - 1 of the first list.
	 */
	public static class Delta<T> {

		/** The positions of the changes. */
		private final List<Integer> positions = new ArrayList<>();

		/** The changed elements. */
		private final List<T> elements = new ArrayList<>();

		private void add(int position, T element) {
			positions.add(position);
			elements.add(element);
		}

		/** Returns the number of changes. */
		public int getSize() {
			return positions.size();
		}

		/** Returns the position of the i-th change (negative for a removal, positive for an addition). */
		public int getPosition(int i) {
			return positions.get(i);
		}

		/** Returns the element of the i-th change. */
		public T getT(int i) {
			return elements.get(i);
		}
	}
}
