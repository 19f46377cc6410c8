// Stand-in for the host engine's org.solmerio.lib.simulink.model.datahandler.simulink.SimulinkPortLabelUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model.datahandler.simulink;

import org.solmerio.lib.simulink.model.SimulinkBlock;

/** Helpers for the port blocks (Inport, Outport) of subsystems. */
public class SimulinkPortLabelUtils {

	private SimulinkPortLabelUtils() {
		// static helpers only
	}

	/**
	 * Returns the Inport (if inPort) or Outport block in the subsystem whose parameter "Port" is the index, or
	 * {@code null}.
	 */
	public static SimulinkBlock findPortBlock(SimulinkBlock subsystem, String index, boolean inPort) {
		String type = inPort ? "Inport" : "Outport";
		for (SimulinkBlock block : subsystem.getSubBlocks()) {
			if (block.isOfType(type) && index.equals(block.getParameter("Port"))) {
				return block;
			}
		}
		return null;
	}
}
