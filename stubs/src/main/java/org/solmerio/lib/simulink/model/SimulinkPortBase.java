// Stand-in for the host engine's org.solmerio.lib.simulink.model.SimulinkPortBase (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model;

import java.util.Map;

/** A port of a block: its index ("1", "2", ...) among the block's in or out ports, and its parameters. */
public abstract class SimulinkPortBase extends SimulinkElementBase {

	/** The block. */
	private final SimulinkBlock block;

	/** The index. */
	private final String index;

	/** Creates the port of the block with the index and parameters. */
	protected SimulinkPortBase(SimulinkBlock block, String index, Map<String, String> parameters) {
		super(parameters);
		this.block = block;
		this.index = index;
	}

	/** Returns the block. */
	public SimulinkBlock getBlock() {
		return block;
	}

	/** Returns the index. */
	public String getIndex() {
		return index;
	}

	@Override
	public String toString() {
		return block + ":" + index;
	}
}
