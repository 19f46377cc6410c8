package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the number of blocks in a model. */
@SimulinkMetricAnalysis(name = "Block Count", description = "Counts the number of blocks in a model.", internalName = "#blocks", metricProperties = {
		EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL }, qualityIndicator = "Structure")
public class BlockCountMetric extends SimulinkMetricAnalysisBase {

	// The count is boxed as a Double and is never null, so threshold checks on this metric always
	// compare a value. An empty model gives 0.0.
	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		// all blocks at any depth (also inside Stateflow chart blocks); the model itself is not a block
		return (double) SimulinkUtils.listBlocksDepthFirst(model, false, true).size();
	}
}
