package com.melnevo.index.simulink.signal_type.dimensions;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkMatrix;
import org.solmerio.lib.simulink.model.SimulinkMatrixFactory;

/**
 * Static helpers that compare matrices by size, rows first and then columns.
 */
public class SimulinkDimensionUtils{

	/**
	 * @param values String representation of a constant value.
	 * @return The largest matrix created from the given values.
	 */
	static Optional<SimulinkMatrix> getLargestMatrixFromConstantValues(Set<String> values, boolean vectorAs1D) {
		Set<SimulinkMatrix> matrices = SimulinkMatrixFactory.createMatrixFromValues(values, vectorAs1D);
		return SimulinkDimensionUtils.selectLargestMatrix(matrices);
	}

	/**
	 * Gets the largest matrix from a set of dimensions and returns it if all
	 * other matrices can be expanded to it.
	 */
	static Optional<SimulinkMatrix> getLargestCommonSignalDimension(Collection<SimulinkMatrix> dimensions) {
		// An empty set yields empty.
		Optional<SimulinkMatrix> largestMatrix = selectLargestMatrix(dimensions);
		if (largestMatrix.isEmpty()) {
			return Optional.empty();
		}
		// The largest matrix is returned only when every member expands to it; one incompatible
		// size makes the result empty.
		if (dimensions.stream().allMatch(m -> m.expandableTo(largestMatrix.get()))) {
			return largestMatrix;
		}
		return Optional.empty();
	}

	static Optional<SimulinkMatrix> selectLargestMatrix(Collection<SimulinkMatrix> matrices) {
		// Rows take priority over columns: 3x1 counts as larger than 2x5.
		return matrices.stream()
				.max(Comparator.comparing(SimulinkMatrix::getNumberOfRows)
						.thenComparing(SimulinkMatrix::getNumberOfColumns));
	}

	/**
	 * @return true if two dimensions have both the same number of rows and
	 * columns.
	 */
	static boolean haveEqualDimension(SimulinkMatrix m1, SimulinkMatrix m2) {
		return m1.getNumberOfRows() == m2.getNumberOfRows() && m1.getNumberOfColumns() == m2.getNumberOfColumns();
	}
}
