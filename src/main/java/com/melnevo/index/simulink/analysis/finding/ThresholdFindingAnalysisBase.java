package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkAnalysisConfiguration;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Base class of the finding analyses that compare a value of the model with a yellow and a red threshold (exclusive:
 * a value above the red threshold gives a red finding, else a value above the yellow threshold a yellow one). The
 * thresholds are configured in {@link SimulinkAnalysisConfiguration} and passed by the runner.
 */
public abstract class ThresholdFindingAnalysisBase extends SimulinkFindingAnalysisBase {

	/** The thresholds. */
	private NumericThresholds thresholds;

	/** Sets the thresholds; called before the analysis runs. */
	public void setThresholds(NumericThresholds thresholds) {
		this.thresholds = thresholds;
	}

	/** Returns the thresholds. */
	protected NumericThresholds getThresholds() {
		return thresholds;
	}

	/**
	 * Computes the metric of the analysis for the model and creates a finding for the whole model if it exceeds a
	 * threshold (message: the message, ": " and the value).
	 */
	protected void checkThresholds(SimulinkModel model, SimulinkMetricAnalysisBase metric, String message) {
		Double value = metric.calculateMetricValue(model);
		// A metric without a value for the model gives no finding, whatever the thresholds are.
		if (value == null) {
			return;
		}
		ETrafficLightColor color = null;
		// Requires setThresholds to have been called. Red is checked first, so a value above both
		// gets only a red finding. With yellow 10 and red 20: 10 gives none, 20 gives yellow, 21
		// gives red.
		if (value > thresholds.getRedThreshold()) {
			color = ETrafficLightColor.RED;
		} else if (value > thresholds.getYellowThreshold()) {
			color = ETrafficLightColor.YELLOW;
		}
		if (color != null) {
			createFindingForBlock(model, message + ": " + formatValue(value), color, value);
		}
	}

	/** Formats whole values without fraction. */
	private static String formatValue(double value) {
		// 12.0 gives "12" and 12.5 gives "12.5".
		if (value == Math.rint(value)) {
			return Long.toString((long) value);
		}
		return Double.toString(value);
	}

	/** Adds the thresholds to the properties of a new finding. */
	@Override
	protected void setFindingProperties(IndexFinding finding, Double value) {
		super.setFindingProperties(finding, value);
		// Findings can be created while no thresholds are set. They then carry no threshold
		// properties instead of failing.
		if (thresholds != null) {
			finding.setProperty(SimulinkAnalysisConfiguration.YELLOW_THRESHOLD_PROPERTY_NAME,
					thresholds.getYellowThreshold());
			finding.setProperty(SimulinkAnalysisConfiguration.RED_THRESHOLD_PROPERTY_NAME, thresholds.getRedThreshold());
		}
	}
}
