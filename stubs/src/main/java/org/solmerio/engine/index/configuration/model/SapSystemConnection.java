// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.SapSystemConnection (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

import java.io.Serializable;

/** The value of an option that selects one of the server's SAP system connections by its identifier. */
public class SapSystemConnection implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The identifier of the SAP system connection. */
	private final String connectionIdentifier;

	/** Constructor. */
	public SapSystemConnection(String connectionIdentifier) {
		this.connectionIdentifier = connectionIdentifier;
	}

	/** Returns the identifier of the SAP system connection. */
	public String getConnectionIdentifier() {
		return connectionIdentifier;
	}

	/** Returns whether no connection is selected. */
	public boolean isEmpty() {
		return connectionIdentifier == null || connectionIdentifier.isEmpty();
	}

	@Override
	public String toString() {
		return connectionIdentifier;
	}
}
