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

	/** The node the transition starts at, {@code null} for a default transition. */
	private StateflowNodeBase src;

	/** The node the transition ends at. */
	private StateflowNodeBase dst;

	/** Connects the transition from the source node ({@code null} for a default transition) to the destination node. */
	public void connect(StateflowNodeBase src, StateflowNodeBase dst) {
		if (this.src != null) {
			this.src.outTransitions.remove(this);
		}
		if (this.dst != null) {
			this.dst.inTransitions.remove(this);
		}
		this.src = src;
		this.dst = dst;
		if (src != null) {
			src.outTransitions.add(this);
		}
		if (dst != null) {
			dst.inTransitions.add(this);
		}
	}

	/** Returns the node the transition starts at, {@code null} for a default transition. */
	public StateflowNodeBase getSrc() {
		return src;
	}

	/** Returns the node the transition ends at. */
	public StateflowNodeBase getDst() {
		return dst;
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
