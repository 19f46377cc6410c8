// Stand-in for the host engine's org.solmerio.engine.index.configuration.ProjectConfigurationException (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration;

/** Signals an invalid project configuration. */
public class ProjectConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public ProjectConfigurationException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public ProjectConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with a cause. */
	public ProjectConfigurationException(Throwable cause) {
		super(cause);
	}
}
