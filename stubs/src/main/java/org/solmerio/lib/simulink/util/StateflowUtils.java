// Stand-in for the host engine's org.solmerio.lib.simulink.util.StateflowUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.util;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

/** Utilities for Stateflow charts. */
public class StateflowUtils {

	/** Lists the nodes of the chart, with the nested nodes below each node if {@code includeNested}. */
	public static List<StateflowNodeBase> listNodesRecursively(StateflowChart chart, boolean includeNested) {
		List<StateflowNodeBase> nodes = new ArrayList<>();
		collectNodes(chart.getNodes(), includeNested, nodes);
		return nodes;
	}

	/** Adds the nodes (and their nested nodes if {@code includeNested}) to the result. */
	private static void collectNodes(List<StateflowNodeBase> nodes, boolean includeNested,
			List<StateflowNodeBase> result) {
		for (StateflowNodeBase node : nodes) {
			result.add(node);
			if (includeNested) {
				collectNodes(node.getNodes(), true, result);
			}
		}
	}

	/** Returns the charts of the machine's model (in the Stateflow chart blocks at any depth). */
	public static List<StateflowChart> getCharts(StateflowMachine machine) {
		List<StateflowChart> charts = new ArrayList<>();
		for (org.solmerio.lib.simulink.model.SimulinkBlock block : SimulinkUtils
				.listBlocksDepthFirst(machine.getModel())) {
			if (block instanceof org.solmerio.lib.simulink.model.stateflow.StateflowBlock) {
				charts.add(((org.solmerio.lib.simulink.model.stateflow.StateflowBlock) block).getChart());
			}
		}
		return charts;
	}

	/** Returns the number of states (at any nesting depth) in the charts of the machine. */
	public static int countStates(StateflowMachine machine) {
		int states = 0;
		for (StateflowChart chart : getCharts(machine)) {
			for (StateflowNodeBase node : listNodesRecursively(chart, true)) {
				if (node instanceof org.solmerio.lib.simulink.model.stateflow.StateflowState) {
					states++;
				}
			}
		}
		return states;
	}

	/** Returns the transitions of the chart, with those nested in its nodes if {@code includeNested}. */
	public static List<StateflowTransition> getAllTransitions(StateflowChart chart, boolean includeNested) {
		List<StateflowTransition> transitions = new ArrayList<>(chart.getTransitions());
		if (includeNested) {
			for (StateflowNodeBase node : listNodesRecursively(chart, true)) {
				transitions.addAll(node.getTransitions());
			}
		}
		return transitions;
	}
}
