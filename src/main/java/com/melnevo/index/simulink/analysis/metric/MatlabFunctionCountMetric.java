/*
 * Counts MATLAB function blocks in a model by filtering a depth-first block listing to the single
 * type MATLABFcn and returning the list size as the metric value.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.util.Collections;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the number of MATLAB functions in a model. */
@SimulinkMetricAnalysis(name = "MATLAB Functions", description = "Counts the number of MATLAB functions in a model.", internalName = "#matlab-functions", metricProperties = {}, qualityIndicator = "Structure")
public class MatlabFunctionCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		// A model with no such block yields an empty list and therefore 0.0; the int count is
		// widened to double on return.
		int matlabFunctions = SimulinkUtils.listBlocksOfTypesDepthFirst(model, Collections.singleton("MATLABFcn"))
				.size();

		return (double) matlabFunctions;
	}
}
