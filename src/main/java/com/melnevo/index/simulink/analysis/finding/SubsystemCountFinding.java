/*
 * Flags a model once, on the model itself, when its subsystem count exceeds the yellow or red
 * threshold; findings go to the default partition.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.metric.SubsystemCountMetric;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Marks models with many subsystems.
 */
@SimulinkFindingAnalysis(name = "Subsystem count",
		description = "Marks models with many subsystems.",
		group = "Subsystem Count",
		qualityIndicator = "Structure",
		enablement = EFindingEnablement.AUTO)
public class SubsystemCountFinding extends ThresholdFindingAnalysisBase {

	/**
	 * Message prefix; a count at or below the yellow threshold creates no finding.
	 */
	private static final String MESSAGE = "Violation of maximum number of subsystems";

	/**
	 * Runs for each model; the category of the finding comes from the runner.
	 */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		// the finding is attached to the whole model, measured by SubsystemCountMetric
		checkThresholds(model, new SubsystemCountMetric(), MESSAGE);
	}
}
