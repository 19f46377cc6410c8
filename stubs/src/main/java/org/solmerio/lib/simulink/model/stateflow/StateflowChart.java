// Stand-in for the host engine's org.solmerio.lib.simulink.model.stateflow.StateflowChart (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model.stateflow;

import java.util.ArrayList;
import java.util.List;

/** A Stateflow chart: its nodes, transitions and data (nested nodes and transitions hang below their parent node). */
public class StateflowChart {

	/** The Stateflow id of the chart. */
	private final String stateflowId;

	/** The block holding the chart. */
	private final StateflowBlock block;

	/** The top-level nodes. */
	final List<StateflowNodeBase> nodes = new ArrayList<>();

	/** The top-level transitions. */
	final List<StateflowTransition> transitions = new ArrayList<>();

	/** The data. */
	final List<StateflowData> data = new ArrayList<>();

	/** Creates the chart of the block. */
	StateflowChart(String stateflowId, StateflowBlock block) {
		this.stateflowId = stateflowId;
		this.block = block;
	}

	/** Returns the Stateflow id of the chart. */
	public String getStateflowId() {
		return stateflowId;
	}

	/** Returns the block holding the chart. */
	public StateflowBlock getBlock() {
		return block;
	}

	/** Returns the machine of the chart's model. */
	public StateflowMachine getMachine() {
		return block.getModel().getStateflowMachine();
	}

	/** Returns the top-level nodes. */
	public List<StateflowNodeBase> getNodes() {
		return nodes;
	}

	/** Returns the top-level transitions. */
	public List<StateflowTransition> getTransitions() {
		return transitions;
	}

	/** Returns the data of the chart. */
	public List<StateflowData> getData() {
		return data;
	}
}
