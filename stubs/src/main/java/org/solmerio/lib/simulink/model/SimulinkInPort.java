// Stand-in for the host engine's org.solmerio.lib.simulink.model.SimulinkInPort (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model;

import java.util.Map;

/** An in port of a block, reached by at most one line. */
public class SimulinkInPort extends SimulinkPortBase {

	/** The line ending here, or {@code null}. */
	private SimulinkLine line;

	/** Creates the in port of the block with the index and parameters and adds it to the block. */
	public SimulinkInPort(SimulinkBlock block, String index, Map<String, String> parameters) {
		super(block, index, parameters);
		block.addInPort(this);
	}

	/** Returns the line ending here, or {@code null}. */
	public SimulinkLine getLine() {
		return line;
	}

	/** Sets the line ending here. */
	void setLine(SimulinkLine line) {
		this.line = line;
	}
}
