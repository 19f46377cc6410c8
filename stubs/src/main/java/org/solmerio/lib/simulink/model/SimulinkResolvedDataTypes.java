// Stand-in for the host engine's org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model;

import java.util.HashSet;
import java.util.Set;

/** The data types resolved for the out ports of the blocks of a model (e.g. "int8", "fixdt", "Bus"). */
public class SimulinkResolvedDataTypes extends SimulinkResolvedInformation {

	private static final long serialVersionUID = 1L;

	/** Returns the data type of the block's out port, or {@code null}. */
	public String getOutputDataType(SimulinkBlock block, String index) {
		return getResolvedOutputInformationForBlock(block, index);
	}

	/** Sets the data type of the block's out port. */
	public void setOutputDataType(SimulinkBlock block, String index, String dataType) {
		setOutputInformationForBlock(block, index, dataType);
	}

	/** Sets the data type of all out ports of the block. */
	public void setOutputDataType(SimulinkBlock block, String dataType) {
		setOutputInformationForBlock(block, dataType);
	}

	/** Returns the data types of all out ports of the block (a new set). */
	public Set<String> getOutputTypesForAllPorts(SimulinkBlock block) {
		return getResolvedInformationForAllOutports(block);
	}

	/** Returns the data type of the signal reaching the block's in port, or {@code null}. */
	public String getInputDataType(SimulinkBlock block, String index) {
		return getInputInformation(block, index);
	}

	/** Returns the known data types of the signals reaching the block's in ports (a new set). */
	public Set<String> getInputDataTypes(SimulinkBlock block) {
		Set<String> indices = new HashSet<>();
		for (SimulinkInPort inPort : block.getInPorts()) {
			indices.add(inPort.getIndex());
		}
		return getInputDataTypes(block, indices);
	}

	/** Returns the known data types of the signals reaching the given in ports of the block (a new set). */
	public Set<String> getInputDataTypes(SimulinkBlock block, Set<String> indices) {
		Set<String> dataTypes = new HashSet<>();
		for (String index : indices) {
			String dataType = getInputDataType(block, index);
			if (dataType != null) {
				dataTypes.add(dataType);
			}
		}
		return dataTypes;
	}
}
