// Stand-in for the host engine's org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model;

/** The signal labels propagated to the out ports of the blocks of a model. */
public class SimulinkPropagatedSignalLabels extends SimulinkResolvedInformation {

	private static final long serialVersionUID = 1L;

	/** Returns the label of the signal reaching the block's in port, or {@code null}. */
	public String getInputSignalLabels(SimulinkBlock block, String index) {
		return getInputInformation(block, index);
	}

	/** Returns the label propagated to the block's out port, or {@code null}. */
	public String getPropagatedOutputSignalLabelsForBlock(SimulinkBlock block, String index) {
		return getResolvedOutputInformationForBlock(block, index);
	}
}
