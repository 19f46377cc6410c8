// Stand-in for the host engine's org.solmerio.lib.simulink.model.stateflow.StateflowState (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model.stateflow;

/** A Stateflow state; its label holds the name in the first line and the actions in the following lines. */
public class StateflowState extends StateflowNodeBase {

	/** The label. */
	private final String label;

	/** Creates the state in the chart below the parent node ({@code null} for the top level). */
	public StateflowState(String stateflowId, String label, StateflowChart chart, StateflowNodeBase parent) {
		super(stateflowId, firstLine(label), chart, parent);
		this.label = label;
	}

	/** Returns the label. */
	public String getLabel() {
		return label;
	}

	/** Returns the first line of the label (the state's name). */
	private static String firstLine(String label) {
		int end = label.indexOf('\n');
		if (end < 0) {
			return label.trim();
		}
		return label.substring(0, end).trim();
	}
}
