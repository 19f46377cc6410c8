/*
 * Counts loop blocks in a Simulink model. It collects, depth first, every block whose type is one
 * of three iterator types and reports the size of that list as a Double.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Calculates the number of loops in a model. */
@SimulinkMetricAnalysis(name = "Loops", description = "Calculates the number of loops in a model.", internalName = "#loops", metricProperties = {}, qualityIndicator = "Structure")
public class LoopCountMetric extends SimulinkMetricAnalysisBase {

	// Block types counted as loops; a block of any other type adds nothing to the count.
	private final Set<String> LOOP_TYPES = CollectionUtils.asHashSet("ForIterator", "ForEach", "WhileIterator");

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		int loops = SimulinkUtils.listBlocksOfTypesDepthFirst(model, LOOP_TYPES).size();

		return (double) loops;
	}
}
