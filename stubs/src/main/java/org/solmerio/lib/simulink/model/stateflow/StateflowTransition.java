// Stand-in for the host engine's org.solmerio.lib.simulink.model.stateflow.StateflowTransition (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model.stateflow;

/** A Stateflow transition in a chart. */
public class StateflowTransition {

	/** The Stateflow id. */
	private final String id;

	/** The chart. */
	private final StateflowChart chart;

	/** Creates the transition in the chart, below the parent node ({@code null} for the top level). */
	public StateflowTransition(String id, StateflowChart chart, StateflowNodeBase parent) {
		this.id = id;
		this.chart = chart;
		if (parent == null) {
			chart.transitions.add(this);
		} else {
			parent.transitions.add(this);
		}
	}

	/** Returns the Stateflow id. */
	public String getId() {
		return id;
	}

	/** Returns the qualified name of the chart block followed by the transition id. */
	public String buildQualifiedName() {
		return chart.getBlock().buildQualifiedName() + "/" + id;
	}
}
