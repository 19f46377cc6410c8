package com.melnevo.index.simulink.clones;

import java.util.Map;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;

/**
 * Gives blocks and lines labels that are equal for clones: a block's label is its resolved type and its numbers of in
 * and out ports, for a subsystem also the hash of its contents; names and layout do not count.
 */
public class BlockNormalizer {

	/** The hashes of the contents of subsystems, by block id. */
	private final Map<String, String> idToHash;

	/** Constructor. */
	public BlockNormalizer(Map<String, String> idToHash) {
		this.idToHash = idToHash;
	}

	/** Returns the label of the block. */
	public String getNormalizationLabel(SimulinkBlock block) {
		String label = block.getResolvedType() + "/" + block.getInPorts().size() + "/" + block.getOutPorts().size();
		// Only blocks with an entry in the map, the subsystems, get the content hash. A gain block
		// with one in port and one out port gives "<type>/1/1".
		String contentHash = idToHash.get(block.getId());
		return contentHash == null ? label : label + "/" + contentHash;
	}

	/** Returns the label of the line: the labels and port indices of its ends. */
	public String getNormalizationLabel(SimulinkLine line) {
		StringBuilder label = new StringBuilder();
		// An unconnected end is left out, for example "<src label>:1->". The port index keeps
		// lines to different ports of the same block apart.
		if (line.getSrcPort() != null) {
			label.append(getNormalizationLabel(line.getSrcPort().getBlock())).append(':')
					.append(line.getSrcPort().getIndex());
		}
		label.append("->");
		if (line.getDstPort() != null) {
			label.append(getNormalizationLabel(line.getDstPort().getBlock())).append(':')
					.append(line.getDstPort().getIndex());
		}
		return label.toString();
	}
}
