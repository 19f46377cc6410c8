// Stand-in for the host engine's org.solmerio.engine.core.configuration.ConfigurationException (not part of this program): only the members this program calls.
package org.solmerio.engine.core.configuration;

/** Stand-in for the engine's ConfigurationException. */
public class ConfigurationException extends Exception {

	/** Creates the exception with a message. */
	public ConfigurationException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with a cause. */
	public ConfigurationException(Throwable cause) {
		super(cause);
	}
}
