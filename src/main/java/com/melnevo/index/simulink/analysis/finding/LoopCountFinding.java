/*
 * Creates one red or yellow finding on the whole model when its loop count exceeds the configured
 * thresholds, and none otherwise.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.metric.LoopCountMetric;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Marks models with many loops.
 */
@SimulinkFindingAnalysis(name = "Loop count",
		description = "Marks models with many loops.",
		group = "Loop Count",
		qualityIndicator = "Structure",
		enablement = EFindingEnablement.AUTO)
public class LoopCountFinding extends ThresholdFindingAnalysisBase {

	/**
	 * Message prefix; with yellow 5, red 10 and 7 loops, the finding is yellow and the message
	 * ends in ": 7".
	 */
	private static final String MESSAGE = "Violation of maximum number of loops";

	/**
	 * A null metric value creates no finding.
	 */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		// the finding is attached to the whole model, measured by LoopCountMetric
		checkThresholds(model, new LoopCountMetric(), MESSAGE);
	}
}
