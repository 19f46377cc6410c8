// Stand-in for the host engine's org.solmerio.lib.simulink.model.stateflow.StateflowMachine (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model.stateflow;

import org.solmerio.lib.simulink.model.SimulinkModel;

/** The Stateflow machine of a model: holds the model's charts. */
public class StateflowMachine {

	/** The model. */
	private final SimulinkModel model;

	/** Creates the machine of the model. */
	public StateflowMachine(SimulinkModel model) {
		this.model = model;
	}

	/** Returns the model. */
	public SimulinkModel getModel() {
		return model;
	}
}
