/*
 * Counts the blocks for which isStateflowChartBlock is true, among those that the one-argument
 * depth-first listing yields for the model, and returns that count as the metric value.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the number of Stateflow charts in a model. */
@SimulinkMetricAnalysis(name = "Stateflow Charts", description = "Counts the number of Stateflow charts in a model.", internalName = "#stateflow-charts", metricProperties = {}, qualityIndicator = "Structure")
public class StateflowChartCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		int charts = 0;
		// Every listed block is checked on its own, so each chart block adds exactly one.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if (block.isStateflowChartBlock()) {
				charts++;
			}
		}
		// A model without chart blocks gives 0.0, never null.
		return (double) charts;
	}
}
