// Stand-in for the host engine's org.solmerio.lib.simulink.model.SimulinkLine (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model;

/** A line (signal) from an out port to an in port; either end may be unconnected. */
public class SimulinkLine {

	/** The source port, or {@code null}. */
	private final SimulinkOutPort srcPort;

	/** The destination port, or {@code null}. */
	private final SimulinkInPort dstPort;

	/** Creates the line and connects it to its ports (either may be {@code null}). */
	public SimulinkLine(SimulinkOutPort srcPort, SimulinkInPort dstPort) {
		this.srcPort = srcPort;
		this.dstPort = dstPort;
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
}
