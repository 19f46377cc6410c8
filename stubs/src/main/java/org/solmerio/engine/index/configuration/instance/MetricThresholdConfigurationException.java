// Stand-in for the host engine's org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.instance;

/** Stand-in for the engine's MetricThresholdConfigurationException. */
public class MetricThresholdConfigurationException extends Exception {

	/** Creates the exception with a message. */
	public MetricThresholdConfigurationException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public MetricThresholdConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with a cause. */
	public MetricThresholdConfigurationException(Throwable cause) {
		super(cause);
	}
}
