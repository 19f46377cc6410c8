// Stand-in for the host engine's org.solmerio.lib.simulink.model.stateflow.StateflowData (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model.stateflow;

import java.util.HashMap;
import java.util.Map;

/** A data item (variable, parameter, ...) of a Stateflow chart. */
public class StateflowData {

	/** The Stateflow id. */
	private final String stateflowId;

	/** The parameters (e.g. "name", "dataType", "scope") by name. */
	private final Map<String, String> parameters = new HashMap<>();

	/** Creates the data item of the chart with the parameters. */
	public StateflowData(String stateflowId, StateflowChart chart, Map<String, String> parameters) {
		this(stateflowId, chart);
		this.parameters.putAll(parameters);
	}

	/** Returns the value of the parameter, or {@code null}. */
	public String getParameter(String name) {
		return parameters.get(name);
	}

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
