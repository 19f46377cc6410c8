// Stand-in for the host engine's org.solmerio.lib.simulink.model.SimulinkResolvedDimensions (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model;

import java.util.ArrayList;
import java.util.List;

/** The dimensions resolved for the out ports of the blocks of a model. */
public class SimulinkResolvedDimensions extends SimulinkResolvedInformation {

	private static final long serialVersionUID = 1L;

	/** Sets the dimensions of all out ports of the block. */
	public void setDimensionality(SimulinkBlock block, SimulinkMatrix dimensions) {
		setOutputInformationForBlock(block, dimensions.toDimensionFormat());
	}

	/** Sets the dimensions of the block's out port. */
	public void setDimensionality(SimulinkBlock block, String index, SimulinkMatrix dimensions) {
		setOutputInformationForBlock(block, index, dimensions.toDimensionFormat());
	}

	/** Returns the distinct dimensions of the block's out ports (a new list). */
	public List<SimulinkMatrix> getDimensionalityForAllPorts(SimulinkBlock block) {
		List<SimulinkMatrix> dimensions = new ArrayList<>();
		for (String value : getResolvedInformationForAllOutports(block)) {
			dimensions.add(SimulinkMatrixFactory.createMatrixFromDimensions(value));
		}
		return dimensions;
	}

	/** Returns the dimensions of the signal reaching the block's in port, or {@code null}. */
	public SimulinkMatrix getInputDimensionality(SimulinkBlock block, String index) {
		String value = getInputInformation(block, index);
		return value == null ? null : SimulinkMatrixFactory.createMatrixFromDimensions(value);
	}

	/** Returns the known dimensions of the signals reaching the block's in ports (a new list). */
	public List<SimulinkMatrix> getInputDimensionalities(SimulinkBlock block) {
		List<SimulinkMatrix> dimensions = new ArrayList<>();
		for (SimulinkInPort inPort : block.getInPorts()) {
			SimulinkMatrix dimension = getInputDimensionality(block, inPort.getIndex());
			if (dimension != null) {
				dimensions.add(dimension);
			}
		}
		return dimensions;
	}
}
