// Stand-in for the host engine's org.solmerio.lib.simulink.model.SimulinkOutPort (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** An out port of a block, the start of any number of lines. */
public class SimulinkOutPort extends SimulinkPortBase {

	/** The lines starting here. */
	private final List<SimulinkLine> lines = new ArrayList<>();

	/** Creates the out port of the block with the index and parameters and adds it to the block. */
	public SimulinkOutPort(SimulinkBlock block, String index, Map<String, String> parameters) {
		super(block, index, parameters);
		block.addOutPort(this);
	}

	/** Returns the lines starting here. */
	public List<SimulinkLine> getLines() {
		return Collections.unmodifiableList(lines);
	}

	/** Adds a line starting here. */
	void addLine(SimulinkLine line) {
		lines.add(line);
	}

	/** Returns the name of the signal leaving the port (the parameter "Name"), if it has one. */
	public Optional<String> getSignalName() {
		String name = getParameter("Name");
		return name == null || name.isEmpty() ? Optional.empty() : Optional.of(name);
	}
}
