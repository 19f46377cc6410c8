// Stand-in for the host engine's org.solmerio.lib.simulink.model.stateflow.StateflowBlock (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model.stateflow;

import java.util.Map;

import org.solmerio.lib.simulink.model.SimulinkBlock;

/** A Simulink block holding a Stateflow chart. */
public class StateflowBlock extends SimulinkBlock {

	/** The chart. */
	private final StateflowChart chart;

	/** Creates the chart block below the parent. */
	public StateflowBlock(Map<String, String> parameters, SimulinkBlock parent, String chartStateflowId) {
		super("SubSystem", parameters, parent);
		chart = new StateflowChart(chartStateflowId, this);
	}

	/** Returns the chart. */
	public StateflowChart getChart() {
		return chart;
	}

	@Override
	public boolean isStateflowChartBlock() {
		return true;
	}
}
