/*
 * Counts S-Function blocks in a model. It walks every block depth first and increments a counter
 * for each block of type S-Function, except those whose parent is a Stateflow block.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the number of S-functions in a model. */
@SimulinkMetricAnalysis(name = "S-Functions", description = "Counts the number of S-functions in a model.", internalName = "#s-functions", metricProperties = {}, qualityIndicator = "Structure")
public class SFunctionCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		int sfunctions = 0;

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// Only the immediate parent is checked, so an S-function whose parent is a Stateflow
			// block is skipped, while one under any other parent counts.
			if (block.isOfType("S-Function") && !(block.getParent() instanceof StateflowBlock)) {
				sfunctions++;
			}
		}

		return (double) sfunctions;
	}
}
