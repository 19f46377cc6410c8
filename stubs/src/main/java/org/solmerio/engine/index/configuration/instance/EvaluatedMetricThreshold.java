// Stand-in for the host engine's org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.instance;

import java.io.Serializable;
import java.util.Date;

/** The thresholds of a metric as they apply at a date (e.g. interpolated between two configurations). */
public class EvaluatedMetricThreshold implements Serializable, MetricThresholdBase {

	private static final long serialVersionUID = 1L;

	/** The threshold the values were evaluated from. */
	private final MetricThreshold threshold;

	/** The date the values apply at. */
	private final Date evaluationDate;

	/** The yellow threshold, or {@code null}. */
	private final Double thresholdYellow;

	/** The red threshold, or {@code null}. */
	private final Double thresholdRed;

	/** Constructor. */
	public EvaluatedMetricThreshold(MetricThreshold threshold, Date evaluationDate, Double thresholdYellow,
			Double thresholdRed) {
		this.threshold = threshold;
		this.evaluationDate = evaluationDate;
		this.thresholdYellow = thresholdYellow;
		this.thresholdRed = thresholdRed;
	}

	/** Returns the name of the metric shown to users. */
	public String getDisplayName() {
		return threshold.getMetricName();
	}

	/** Returns the sub path the threshold applies to, or {@code null} for all paths. */
	public String getSubPath() {
		return threshold.getSubPath();
	}

	/** Returns the date the values apply at. */
	public Date getEvaluationDate() {
		return evaluationDate;
	}

	/** Returns how values are assessed against the thresholds (as configured), or {@code null}. */
	public EAssessmentSpecification getAssessmentSpecification() {
		return threshold.getAssessmentSpecification();
	}

	/** Returns the yellow threshold, or {@code null}. */
	public Double getThresholdYellow() {
		return thresholdYellow;
	}

	/** Returns the red threshold, or {@code null}. */
	public Double getThresholdRed() {
		return thresholdRed;
	}
}
