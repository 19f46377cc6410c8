// Stand-in for the host engine's org.solmerio.engine.index.shared.InteractionLogMessage (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

/** A log message about an interaction with an outside system: what was done, with which server and which item. */
public class InteractionLogMessage {

	/** What was done. */
	private final String message;

	/** The URI of the outside system. */
	private final String targetUri;

	/** The item of the outside system the interaction was about. */
	private final String targetId;

	/** Constructor. */
	public InteractionLogMessage(String message, String targetUri, String targetId) {
		this.message = message;
		this.targetUri = targetUri;
		this.targetId = targetId;
	}

	@Override
	public String toString() {
		return message + " [target: " + targetUri + ", id: " + targetId + "]";
	}
}
