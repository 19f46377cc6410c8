/*
 * Finds the largest block count held by any one subsystem, treating the model root as a subsystem
 * too, and reports it as a Double whose values are aggregated by taking the maximum.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.util.Collections;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the maximum number of blocks in a subsystem for a model. */
@SimulinkMetricAnalysis(name = "Maximum Blocks in Subsystem", description = "Counts the maximum number of blocks in a subsystem for a model.", internalName = "#max-blocks-in-subsystem", metricProperties = {}, qualityIndicator = "Structure", aggregation = MetricDirectorySchemaEntry.EAggregation.MAX)
public class MaximumBlocksInSubsystemMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		// Starting from the root's own sub-block count means a model without subsystems still
		// reports its top-level size; for example, 7 root blocks and subsystems of 3 and 12 blocks
		// give 12.
		int maxBlocksInSubsytem = model.getSubBlocks().size();

		for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(model, Collections.singleton("SubSystem"))) {
			maxBlocksInSubsytem = Math.max(maxBlocksInSubsytem, block.getSubBlocks().size());
		}

		return (double) maxBlocksInSubsytem;
	}
}
