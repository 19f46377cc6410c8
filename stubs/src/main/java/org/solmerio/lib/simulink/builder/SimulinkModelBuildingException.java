// Stand-in for the host engine's org.solmerio.lib.simulink.builder.SimulinkModelBuildingException (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.builder;

/** Stand-in for the engine's SimulinkModelBuildingException. */
public class SimulinkModelBuildingException extends Exception {

	/** Creates the exception with a message. */
	public SimulinkModelBuildingException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public SimulinkModelBuildingException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with a cause. */
	public SimulinkModelBuildingException(Throwable cause) {
		super(cause);
	}
}
