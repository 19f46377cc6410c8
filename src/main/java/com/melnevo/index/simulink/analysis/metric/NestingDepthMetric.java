package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.util.Collections;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Calculates the maximum nesting depth of subsystems in a model: 0 without subsystems, 1 for subsystems directly in
 * the model, 2 for subsystems in those, and so on.
 */
@SimulinkMetricAnalysis(name = "Nesting Depth", description = "Calculates the maximum nesting depth of subsystems in a model.", internalName = "#nesting-depth", metricProperties = {}, qualityIndicator = "Structure", aggregation = MetricDirectorySchemaEntry.EAggregation.MAX)
public class NestingDepthMetric extends SimulinkMetricAnalysisBase {

	// The nesting levels count only blocks of this type, so other blocks between two subsystems do
	// not add depth.
	private static final String SUBSYSTEM_TYPE = "SubSystem";

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		int maxDepth = 0;
		for (SimulinkBlock subsystem : SimulinkUtils.listBlocksOfTypesDepthFirst(model,
				Collections.singleton(SUBSYSTEM_TYPE))) {
			// Every subsystem is walked up to the model, and the deepest chain wins. The schema
			// aggregates this metric with MAX, not SUM.
			maxDepth = Math.max(maxDepth, countSubsystemLevels(subsystem, model));
		}
		return (double) maxDepth;
	}

	/** Returns the number of subsystems from the model down to (and including) the subsystem. */
	private static int countSubsystemLevels(SimulinkBlock subsystem, SimulinkModel model) {
		int depth = 0;
		// The walk stops at the model or at a block without a parent. For the chain model >
		// SubSystem A > Reference B > SubSystem C, C gives 2.
		for (SimulinkBlock block = subsystem; block != null && block != model; block = block.getParent()) {
			if (block.isOfType(SUBSYSTEM_TYPE)) {
				depth++;
			}
		}
		return depth;
	}
}
