/*
 * Reports the number of Stateflow states in a model by passing the model's Stateflow machine to
 * StateflowUtils.countStates; the metric is declared a size metric that is quality neutral.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.util.StateflowUtils;

/** Counts the number of Stateflow states in a model. */
@SimulinkMetricAnalysis(name = "State Count", description = "Counts the number of Stateflow states in a model.", internalName = "#states", metricProperties = { EMetricProperty.SIZE_METRIC,
		EMetricProperty.QUALITY_NEUTRAL }, qualityIndicator = "Structure")
public class StateCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		StateflowMachine machine = model.getStateflowMachine();
		// A model without Stateflow content has no machine, so the result is 0.0 instead of
		// passing null to the counting helper.
		if (machine == null) {
			return 0.0;
		}
		return (double) StateflowUtils.countStates(machine);
	}
}
