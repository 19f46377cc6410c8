// Stand-in for the host engine's org.solmerio.engine.index.project.ProjectConnectorStatus (not part of this program): only the members this program calls.
package org.solmerio.engine.index.project;

import java.io.Serializable;

/** The health of a connector of a project: its state, message and when it last succeeded and was last tried. */
public class ProjectConnectorStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The states of a connector. */
	public enum EConnectorStatus {

		/** The connector works. */
		HEALTHY,

		/** The connector failed. */
		ERROR
	}

	/** The identifier of the connector within the project. */
	private final String connectorId;

	/** The state. */
	private final EConnectorStatus status;

	/** When the connector last succeeded (milliseconds; 0 for never). */
	private final Long lastSuccess;

	/** When the connector was last tried (milliseconds). */
	private final Long lastAttempt;

	/** A message about the state. */
	private final String message;

	/** Constructor. */
	public ProjectConnectorStatus(String connectorId, EConnectorStatus status, Long lastSuccess, Long lastAttempt,
			String message) {
		this.connectorId = connectorId;
		this.status = status;
		this.lastSuccess = lastSuccess;
		this.lastAttempt = lastAttempt;
		this.message = message;
	}

	/** Returns the identifier of the connector within the project. */
	public String getConnectorId() {
		return connectorId;
	}

	/** Returns when the connector last succeeded (0 for never). */
	public Long getLastSuccess() {
		return lastSuccess;
	}
}
