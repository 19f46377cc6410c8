/*
 * Adapts the shared resolved-information updater to signal dimensions. Matrices passed to
 * updateDimension are turned into dimension strings before reaching updateInformation, and the
 * overridden updateRequired decides whether a new dimension string should replace the recorded
 * ones. A new dimension is accepted only if no current dimension has its row and column counts and
 * it is the largest candidate, ranked by rows first and then columns.
 */
package com.melnevo.index.simulink.signal_type.dimensions;

import com.google.common.collect.Multimap;
import com.melnevo.index.simulink.signal_type.SimulinkResolvedInformationUpdater;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLink;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkMatrix;
import org.solmerio.lib.simulink.model.SimulinkMatrixFactory;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;

class SimulinkDimensionUpdater extends SimulinkResolvedInformationUpdater {

	public SimulinkDimensionUpdater(SimulinkResolvedDimensions resolvedDimensions,
			Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks) {
		super(resolvedDimensions, typeLinks);
	}

	void updateDimension(SimulinkBlock block, String index, SimulinkMatrix newDimension) {
		updateInformation(block, index, newDimension.toDimensionFormat());
	}

	void updateDimension(SimulinkBlock block, SimulinkMatrix newDimension) {
		updateInformation(block, newDimension.toDimensionFormat());
	}

	@Override
	protected boolean updateRequired(Set<String> currentDimensions, String newDimension) {
		// A missing dimension never triggers an update.
		if (newDimension == null) {
			return false;
		}
		List<SimulinkMatrix> currentDimensionsMatrix = currentDimensions.stream()
				.map(SimulinkMatrixFactory::createMatrixFromDimensions)
				.toList();
		Set<SimulinkMatrix> possibleDimensions = new HashSet<>(currentDimensionsMatrix);
		SimulinkMatrix newDimensionMatrix = SimulinkMatrixFactory.createMatrixFromDimensions(newDimension);
		possibleDimensions.add(newDimensionMatrix);
		// Rows outrank columns here, so 3x1 beats 2x5.
		Optional<SimulinkMatrix> updatedDimension = SimulinkDimensionUtils.selectLargestMatrix(possibleDimensions);
		// Current {2x2} with new 3x1 gives true, since 3x1 is unseen and largest; new 1x4 gives
		// false, since 2x2 stays largest.
		return updatedDimension.filter(simulinkMatrix -> currentDimensionsMatrix.stream()
						.noneMatch(m -> SimulinkDimensionUtils.haveEqualDimension(m, newDimensionMatrix)) &&
						SimulinkDimensionUtils.haveEqualDimension(newDimensionMatrix, simulinkMatrix))
				.isPresent();
	}

}
