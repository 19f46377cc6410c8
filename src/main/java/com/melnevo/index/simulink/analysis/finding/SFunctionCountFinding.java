/*
 * Reports models with more S-functions than the thresholds allow, as one finding on the model with
 * the value and both thresholds as properties.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.metric.SFunctionCountMetric;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Marks models with many S-functions.
 */
@SimulinkFindingAnalysis(name = "S-Function count",
		description = "Marks models with many S-functions.",
		group = "S-Function Count",
		qualityIndicator = "Structure",
		enablement = EFindingEnablement.AUTO)
public class SFunctionCountFinding extends ThresholdFindingAnalysisBase {

	/**
	 * Message prefix; a fractional value such as 2.5 is printed as is, giving ": 2.5".
	 */
	private static final String MESSAGE = "Violation of maximum number of S-functions";

	/**
	 * The thresholds come from the runner, keyed by this class's simple name.
	 */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		// the finding is attached to the whole model, measured by SFunctionCountMetric
		checkThresholds(model, new SFunctionCountMetric(), MESSAGE);
	}
}
