/*
 * Creates at most one finding per model, placed on the model itself, when its library link count
 * exceeds the yellow or red threshold; findings go to the default partition.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.metric.LibraryLinkCountMetric;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Marks models with many library links.
 */
@SimulinkFindingAnalysis(name = "Library link count",
		description = "Marks models with many library links.",
		group = "Library Link Count",
		qualityIndicator = "Structure",
		enablement = EFindingEnablement.AUTO)
public class LibraryLinkCountFinding extends ThresholdFindingAnalysisBase {

	/**
	 * Message prefix; the value follows after ": ", and a whole value such as 12.0 is printed as
	 * "12".
	 */
	private static final String MESSAGE = "Violation of maximum number of library links";

	/**
	 * Thresholds must be set first; the runner skips this analysis when none are stored under its
	 * simple class name.
	 */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		// the finding is attached to the whole model, measured by LibraryLinkCountMetric
		checkThresholds(model, new LibraryLinkCountMetric(), MESSAGE);
	}
}
