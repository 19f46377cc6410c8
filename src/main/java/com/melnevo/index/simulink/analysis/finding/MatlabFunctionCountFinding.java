/*
 * Reports models whose MATLAB function count exceeds the yellow or red threshold as one finding on
 * the model. The finding carries the value and both thresholds as properties.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.metric.MatlabFunctionCountMetric;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Marks models with many MATLAB functions.
 */
@SimulinkFindingAnalysis(name = "MATLAB function count",
		description = "Marks models with many MATLAB functions.",
		group = "MATLAB Function Count",
		qualityIndicator = "Structure",
		enablement = EFindingEnablement.AUTO)
public class MatlabFunctionCountFinding extends ThresholdFindingAnalysisBase {

	/**
	 * Message prefix; a value equal to the red threshold is not above it, so with yellow 4 and red
	 * 8, a count of 8 gives a yellow finding.
	 */
	private static final String MESSAGE = "Violation of maximum number of MATLAB functions";

	/**
	 * Runs once for each model.
	 */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		// the finding is attached to the whole model, measured by MatlabFunctionCountMetric
		checkThresholds(model, new MatlabFunctionCountMetric(), MESSAGE);
	}
}
