// Stand-in for the host engine's information on the library block a Simulink reference block points to (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model;

/** The library block a reference block points to: its name "library/path/to/block". */
public class ReferencedBlockInfo {

	/** The name of the referenced block. */
	private final String blockName;

	/** Creates the info for the referenced block name. */
	public ReferencedBlockInfo(String blockName) {
		this.blockName = blockName;
	}

	/** Returns the name of the referenced block, e.g. "lib/ABC_ctrl/x". */
	public String getBlockName() {
		return blockName;
	}
}
