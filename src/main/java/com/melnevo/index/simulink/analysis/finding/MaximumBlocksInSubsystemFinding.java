/*
 * Reports a model whose largest block count, taken over the model's top level and each SubSystem
 * block found depth-first, exceeds the configured thresholds. At most one finding is created per
 * model, and red takes precedence over yellow.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;

import eu.cqse.check.framework.core.EFindingEnablement;

import java.util.Collections;

import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Marks models with many blocks in a subsystem.
 */
@SimulinkFindingAnalysis(name = "Maximum blocks in subsystem",
		description = "Marks models with many blocks in a subsystem.",
		group = "Maximum Blocks in Subsystem",
		qualityIndicator = "Structure",
		enablement = EFindingEnablement.AUTO)
public class MaximumBlocksInSubsystemFinding extends ThresholdFindingAnalysisBase {

	private static final String MESSAGE = "Violation of maximum number of blocks in subsystem ";

	@Override
	protected void analyzeModel(SimulinkModel model) {
		// Starts from the top-level block count so a model without any SubSystem block is still
		// measured.
		int maxBlocksInSubsytem = model.getSubBlocks().size();

		for(SimulinkBlock block: SimulinkUtils
				.listBlocksOfTypesDepthFirst(model, Collections.singleton("SubSystem"))) {
			maxBlocksInSubsytem = Math.max(maxBlocksInSubsytem, block.getSubBlocks().size());
		}
		NumericThresholds thresholds = getThresholds();
		// Comparisons are strict: with a yellow threshold of 10 and a red one of 20, a count of 25
		// gives red, 15 or 20 gives yellow, and 10 gives no finding.
		if(maxBlocksInSubsytem > thresholds.getRedThreshold()) {
			createFindingForBlock(model, MESSAGE + ": " + maxBlocksInSubsytem, ETrafficLightColor.RED, Double.valueOf(maxBlocksInSubsytem));
		} else if (maxBlocksInSubsytem > thresholds.getYellowThreshold()) {
			createFindingForBlock(model, MESSAGE + ": " + maxBlocksInSubsytem, ETrafficLightColor.YELLOW, Double.valueOf(maxBlocksInSubsytem));
		}
	}

}
