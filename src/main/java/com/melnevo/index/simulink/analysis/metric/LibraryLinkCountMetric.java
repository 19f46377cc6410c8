package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.util.Collections;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the number of library links (reference blocks) in a model. */
@SimulinkMetricAnalysis(name = "Library Links", description = "Counts the number of library links in a model.", internalName = "#library-links", metricProperties = {}, qualityIndicator = "Structure")
public class LibraryLinkCountMetric extends SimulinkMetricAnalysisBase {

	// This never returns null. A model without Reference blocks gives 0.0, which exceeds no
	// non-negative threshold.
	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		// every Reference block at any depth links to a library block
		return (double) SimulinkUtils.listBlocksOfTypesDepthFirst(model, Collections.singleton("Reference")).size();
	}
}
