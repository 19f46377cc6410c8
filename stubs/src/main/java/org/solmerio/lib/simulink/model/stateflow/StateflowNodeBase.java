// Stand-in for the host engine's org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model.stateflow;

import java.util.ArrayList;
import java.util.List;

/** Base of Stateflow nodes (states, boxes, ...) in a chart. */
public abstract class StateflowNodeBase {

	/** The Stateflow id. */
	private final String stateflowId;

	/** The name. */
	private final String name;

	/** The chart. */
	private final StateflowChart chart;

	/** The parent node, {@code null} at the top level of the chart. */
	private final StateflowNodeBase parent;

	/** The nested nodes. */
	final List<StateflowNodeBase> nodes = new ArrayList<>();

	/** The nested transitions. */
	final List<StateflowTransition> transitions = new ArrayList<>();

	/** Creates the node in the chart below the parent node ({@code null} for the top level). */
	protected StateflowNodeBase(String stateflowId, String name, StateflowChart chart, StateflowNodeBase parent) {
		this.stateflowId = stateflowId;
		this.name = name;
		this.chart = chart;
		this.parent = parent;
		if (parent == null) {
			chart.nodes.add(this);
		} else {
			parent.nodes.add(this);
		}
	}

	/** Returns the Stateflow id. */
	public String getStateflowId() {
		return stateflowId;
	}

	/** The transitions ending at this node. */
	final List<StateflowTransition> inTransitions = new ArrayList<>();

	/** The transitions starting at this node. */
	final List<StateflowTransition> outTransitions = new ArrayList<>();

	/** Returns the Stateflow id (same as {@link #getStateflowId()}). */
	public String getId() {
		return stateflowId;
	}

	/** Returns the transitions ending at this node. */
	public List<StateflowTransition> getInTransitions() {
		return inTransitions;
	}

	/** Returns the transitions starting at this node. */
	public List<StateflowTransition> getOutTransitions() {
		return outTransitions;
	}

	/** Returns the machine of the chart's model. */
	public StateflowMachine getMachine() {
		return chart.getMachine();
	}

	/** Returns the nested nodes. */
	public List<StateflowNodeBase> getNodes() {
		return nodes;
	}

	/** Returns the nested transitions. */
	public List<StateflowTransition> getTransitions() {
		return transitions;
	}

	/** Returns the qualified name of the chart block followed by the node names down to this node. */
	public String buildQualifiedName() {
		String prefix;
		if (parent == null) {
			prefix = chart.getBlock().buildQualifiedName();
		} else {
			prefix = parent.buildQualifiedName();
		}
		return prefix + "/" + name;
	}
}
