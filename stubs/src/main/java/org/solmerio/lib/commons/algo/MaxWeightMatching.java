// Stand-in for the host engine's org.solmerio.lib.commons.algo.MaxWeightMatching (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Computes a matching of maximal total weight between two lists (a bipartite graph whose edge weights a weight
 * provider gives; pairs of weight 0 or less are not connected), with the Hungarian method.
 *
 * @param <S>
 *            the type of the first list.
 * @param <T>
 *            the type of the second list.
 */
public class MaxWeightMatching<S, T> {

	/** The first list of the last calculation. */
	private List<S> first = new ArrayList<>();

	/** The second list of the last calculation. */
	private List<T> second = new ArrayList<>();

	/** The weights of the last calculation: [index in first][index in second]. */
	private double[][] weights = new double[0][0];

	/** Provides the weight of connecting two elements. */
	public interface IWeightProvider<S, T> {

		/** Returns the weight of connecting the two elements (0 or less: not connected). */
		double getConnectionWeight(S first, T second);
	}

	/** Called regularly during the calculation, e.g. to abort it by throwing. Does nothing by default. */
	protected void updateProgressTick() {
		// no progress tracking by default
	}

	/** Calculates a matching of maximal weight and adds its pairs (connected pairs only) to the result. */
	public void calculateMatching(List<S> first, List<T> second, IWeightProvider<S, T> weightProvider,
			PairList<S, T> result) {
		this.first = first;
		this.second = second;
		this.weights = new double[first.size()][second.size()];
		double maxWeight = 0;
		for (int i = 0; i < first.size(); i++) {
			for (int j = 0; j < second.size(); j++) {
				weights[i][j] = Math.max(0, weightProvider.getConnectionWeight(first.get(i), second.get(j)));
				maxWeight = Math.max(maxWeight, weights[i][j]);
			}
		}
		int size = Math.max(first.size(), second.size());
		int[] assignment = solveMinimalCostAssignment(size, maxWeight);
		for (int i = 0; i < first.size(); i++) {
			int j = assignment[i];
			if (j < second.size() && weights[i][j] > 0) {
				result.add(first.get(i), second.get(j));
			}
		}
	}

	/**
	 * Matches greedily by descending weight, with the weights of the last calculation (e.g. after it was aborted), and
	 * adds the pairs to the result.
	 */
	public void greedyMatch(PairList<S, T> result) {
		List<int[]> edges = new ArrayList<>();
		for (int i = 0; i < weights.length; i++) {
			for (int j = 0; j < weights[i].length; j++) {
				if (weights[i][j] > 0) {
					edges.add(new int[] { i, j });
				}
			}
		}
		edges.sort(Comparator.comparingDouble((int[] edge) -> -weights[edge[0]][edge[1]]));
		boolean[] firstUsed = new boolean[first.size()];
		boolean[] secondUsed = new boolean[second.size()];
		for (int[] edge : edges) {
			if (!firstUsed[edge[0]] && !secondUsed[edge[1]]) {
				firstUsed[edge[0]] = true;
				secondUsed[edge[1]] = true;
				result.add(first.get(edge[0]), second.get(edge[1]));
			}
		}
	}

	/**
	 * Solves the assignment problem on the square matrix of the given size with cost maxWeight - weight (0 outside the
	 * weights); returns for each row the assigned column.
	 */
	private int[] solveMinimalCostAssignment(int size, double maxWeight) {
		double[] rowPotential = new double[size + 1];
		double[] columnPotential = new double[size + 1];
		int[] rowOfColumn = new int[size + 1];
		int[] way = new int[size + 1];
		for (int row = 1; row <= size; row++) {
			rowOfColumn[0] = row;
			int column = 0;
			double[] minimum = new double[size + 1];
			Arrays.fill(minimum, Double.POSITIVE_INFINITY);
			boolean[] used = new boolean[size + 1];
			do {
				updateProgressTick();
				used[column] = true;
				int currentRow = rowOfColumn[column];
				double delta = Double.POSITIVE_INFINITY;
				int nextColumn = 0;
				for (int j = 1; j <= size; j++) {
					if (!used[j]) {
						double reduced = cost(currentRow - 1, j - 1, maxWeight) - rowPotential[currentRow]
								- columnPotential[j];
						if (reduced < minimum[j]) {
							minimum[j] = reduced;
							way[j] = column;
						}
						if (minimum[j] < delta) {
							delta = minimum[j];
							nextColumn = j;
						}
					}
				}
				for (int j = 0; j <= size; j++) {
					if (used[j]) {
						rowPotential[rowOfColumn[j]] += delta;
						columnPotential[j] -= delta;
					} else {
						minimum[j] -= delta;
					}
				}
				column = nextColumn;
			} while (rowOfColumn[column] != 0);
			do {
				int previousColumn = way[column];
				rowOfColumn[column] = rowOfColumn[previousColumn];
				column = previousColumn;
			} while (column != 0);
		}
		int[] assignment = new int[size];
		for (int j = 1; j <= size; j++) {
			assignment[rowOfColumn[j] - 1] = j - 1;
		}
		return assignment;
	}

	/** Returns the cost of assigning the row to the column. */
	private double cost(int row, int column, double maxWeight) {
		if (row < weights.length && column < second.size()) {
			return maxWeight - weights[row][column];
		}
		return maxWeight;
	}
}
