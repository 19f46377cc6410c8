/*
 * Creates at most one finding per model, on the model itself, when its Stateflow chart count
 * exceeds a threshold; red takes precedence over yellow when both are exceeded.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.metric.StateflowChartCountMetric;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Marks models with many Stateflow charts.
 */
@SimulinkFindingAnalysis(name = "Stateflow chart count",
		description = "Marks models with many Stateflow charts.",
		group = "Stateflow Chart Count",
		qualityIndicator = "Structure",
		enablement = EFindingEnablement.AUTO)
public class StateflowChartCountFinding extends ThresholdFindingAnalysisBase {

	/**
	 * Message prefix; with yellow 3, red 6 and 8 charts, the finding is red and the message ends
	 * in ": 8".
	 */
	private static final String MESSAGE = "Violation of maximum number of Stateflow charts";

	@Override
	protected void analyzeModel(SimulinkModel model) {
		// the finding is attached to the whole model, measured by StateflowChartCountMetric
		checkThresholds(model, new StateflowChartCountMetric(), MESSAGE);
	}
}
