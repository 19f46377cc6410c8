// Stand-in for the host engine's org.solmerio.lib.simulink.model.SimulinkLine (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model;

import java.util.Optional;

/** A line (signal) from an out port to an in port; either end may be unconnected. */
public class SimulinkLine {

	/** The source port, or {@code null}. */
	private final SimulinkOutPort srcPort;

	/** The destination port, or {@code null}. */
	private final SimulinkInPort dstPort;

	/** The name (label) of the line, or {@code null}. */
	private final String name;

	/** Creates the line with the name ({@code null} for none) and connects it to its ports (either may be null). */
	public SimulinkLine(SimulinkOutPort srcPort, SimulinkInPort dstPort, String name) {
		this.srcPort = srcPort;
		this.dstPort = dstPort;
		this.name = name;
		if (srcPort != null) {
			srcPort.addLine(this);
		}
		if (dstPort != null) {
			dstPort.setLine(this);
		}
	}

	/** Returns the source port, or {@code null}. */
	public SimulinkOutPort getSrcPort() {
		return srcPort;
	}

	/** Returns the destination port, or {@code null}. */
	public SimulinkInPort getDstPort() {
		return dstPort;
	}

	/** Returns whether an end of the line is not connected to a port. */
	public boolean hasUnconnectedEndpoint() {
		return srcPort == null || dstPort == null;
	}

	/** Returns the name (label) of the line, if it has one. */
	public Optional<String> getName() {
		return name == null || name.isEmpty() ? Optional.empty() : Optional.of(name);
	}
}
