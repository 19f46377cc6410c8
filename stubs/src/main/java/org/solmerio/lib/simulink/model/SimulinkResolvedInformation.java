// Stand-in for the host engine's org.solmerio.lib.simulink.model.SimulinkResolvedInformation (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Information (a text, e.g. a data type) resolved for the out ports of blocks, keyed by block id and port index.
 * Information for a block without out ports is kept under the empty index.
 */
public class SimulinkResolvedInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Separates the block id and the port index in the keys. */
	private static final String PORT_SEPARATOR = "#";

	/** The information by block id, separator and port index. */
	private final HashMap<String, String> information = new HashMap<>();

	/** Returns the separator of block id and port index. */
	public static String getPortSeparator() {
		return PORT_SEPARATOR;
	}

	private static String key(SimulinkBlock block, String index) {
		return block.getId() + PORT_SEPARATOR + index;
	}

	/** Sets the information of the block's out port. */
	public void setOutputInformationForBlock(SimulinkBlock block, String index, String value) {
		information.put(key(block, index), value);
	}

	/** Sets the information of all out ports of the block (or of the block, if it has none). */
	public void setOutputInformationForBlock(SimulinkBlock block, String value) {
		List<SimulinkOutPort> outPorts = block.getOutPorts();
		if (outPorts.isEmpty()) {
			setOutputInformationForBlock(block, "", value);
		}
		for (SimulinkOutPort outPort : outPorts) {
			setOutputInformationForBlock(block, outPort.getIndex(), value);
		}
	}

	/** Returns the information of the block's out port, or {@code null}. */
	public String getResolvedOutputInformationForBlock(SimulinkBlock block, String index) {
		return information.get(key(block, index));
	}

	/** Returns the information of all out ports of the block (a new set). */
	public Set<String> getResolvedInformationForAllOutports(SimulinkBlock block) {
		Set<String> values = new HashSet<>();
		String prefix = block.getId() + PORT_SEPARATOR;
		for (Map.Entry<String, String> entry : information.entrySet()) {
			if (entry.getKey().startsWith(prefix) && entry.getValue() != null
					&& entry.getKey().indexOf(PORT_SEPARATOR, prefix.length()) < 0) {
				values.add(entry.getValue());
			}
		}
		return values;
	}

	/** Returns whether there is information for the block's out port. */
	public boolean contains(SimulinkBlock block, String index) {
		return information.containsKey(key(block, index));
	}

	/** Returns whether there is information for the block. */
	public boolean contains(SimulinkBlock block) {
		String prefix = block.getId() + PORT_SEPARATOR;
		return information.keySet().stream()
				.anyMatch(key -> key.startsWith(prefix) && key.indexOf(PORT_SEPARATOR, prefix.length()) < 0);
	}

	/** Returns the information of the out port connected to the block's in port, or {@code null}. */
	protected String getInputInformation(SimulinkBlock block, String index) {
		SimulinkInPort inPort = block.getInPort(index);
		if (inPort == null || inPort.getLine() == null || inPort.getLine().getSrcPort() == null) {
			return null;
		}
		SimulinkOutPort source = inPort.getLine().getSrcPort();
		return getResolvedOutputInformationForBlock(source.getBlock(), source.getIndex());
	}
}
