// Stand-in for the host engine's org.solmerio.lib.simulink.model.stateflow.StateflowData (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model.stateflow;

/** A data item (variable, parameter, ...) of a Stateflow chart. */
public class StateflowData {

	/** The Stateflow id. */
	private final String stateflowId;

	/** Creates the data item of the chart. */
	public StateflowData(String stateflowId, StateflowChart chart) {
		this.stateflowId = stateflowId;
		chart.data.add(this);
	}

	/** Returns the Stateflow id. */
	public String getStateflowId() {
		return stateflowId;
	}
}
