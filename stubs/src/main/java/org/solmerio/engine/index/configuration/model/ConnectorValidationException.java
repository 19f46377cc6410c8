// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.ConnectorValidationException (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** Signals that a connector configuration failed validation (a kind of invalid project configuration). */
public class ConnectorValidationException extends ProjectConfigurationException {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public ConnectorValidationException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public ConnectorValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with a cause. */
	public ConnectorValidationException(Throwable cause) {
		super(cause);
	}
}
