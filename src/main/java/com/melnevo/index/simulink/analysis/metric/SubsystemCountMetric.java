/*
 * Counts every block of type SubSystem in a depth-first listing of the model and returns the list
 * size as a Double, which is 0.0 for a model without subsystems.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.util.Collections;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the number of subsystems in a model. */
@SimulinkMetricAnalysis(name = "Subsystems", description = "Counts the number of subsystems in a model.", internalName = "#subsystems", metricProperties = {}, qualityIndicator = "Structure")
public class SubsystemCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		// Subsystems at every nesting level appear in the depth-first listing, so an inner
		// subsystem adds to the count just like the one enclosing it.
		int subsystems = SimulinkUtils.listBlocksOfTypesDepthFirst(model, Collections.singleton("SubSystem")).size();

		return (double) subsystems;
	}

}
