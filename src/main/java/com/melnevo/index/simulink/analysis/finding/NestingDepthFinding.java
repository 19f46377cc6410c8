package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.metric.NestingDepthMetric;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Marks models with deeply nested subsystems.
 */
@SimulinkFindingAnalysis(name = "Nesting depth",
		description = "Marks models with deeply nested subsystems.",
		group = "Nesting Depth",
		qualityIndicator = "Structure",
		enablement = EFindingEnablement.AUTO)
public class NestingDepthFinding extends ThresholdFindingAnalysisBase {

	/**
	 * checkThresholds appends ": " and the value, giving for example "Violation of maximum
	 * subsystem nesting depth: 5". A value equal to a threshold gives no finding.
	 */
	private static final String MESSAGE = "Violation of maximum subsystem nesting depth";

	@Override
	protected void analyzeModel(SimulinkModel model) {
		// the finding is attached to the whole model, measured by NestingDepthMetric
		checkThresholds(model, new NestingDepthMetric(), MESSAGE);
	}
}
