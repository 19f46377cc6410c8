package com.melnevo.index.simulink.signal_type;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;

/**
 * Represents a (single) link between two Blocks of a Simulink Model. The link contains the sender and receiver Simulink
 * Blocks and additionally the PortIndex of the sender and of the receiver.
 */
public class SimulinkTypeLink {

	private final SimulinkBlock sender;

	private final SimulinkBlock receiver;

	/**
	 * Empty when created by the two-argument constructor.
	 */
	private final String receiverPortIndex;

	private final String senderPortIndex;

	SimulinkTypeLink(SimulinkBlock sender, SimulinkBlock receiver, String senderPortIndex,
			String receiverPortIndex) {
		this.sender = sender;
		this.receiver = receiver;
		this.senderPortIndex = senderPortIndex;
		this.receiverPortIndex = receiverPortIndex;
	}

	/**
	 * Used for links without port information; both indexes are empty strings, never null.
	 */
	SimulinkTypeLink(SimulinkBlock sender, SimulinkBlock receiver) {
		this(sender, receiver, "", "");
	}

	public SimulinkBlock getReceiver() {
		return receiver;
	}

	public SimulinkBlock getSender() {
		return sender;
	}

	public String getReceiverPortIndex() {
		return receiverPortIndex;
	}

	public String getSenderPortIndex() {
		return senderPortIndex;
	}

	@Override
	public String toString() {
		// Shows the SID parameter of each block, for example "12 -> 15".
		String message = sender.getParameter("SID") + " -> " + receiver.getParameter("SID");
		// The receiver port is appended only when set, using the separator from
		// SimulinkResolvedDataTypes; the sender port is never shown.
		if (!receiverPortIndex.isEmpty()) {
			message = message + SimulinkResolvedDataTypes.getPortSeparator() + receiverPortIndex;
		}

		return message;
	}
}
