// Stand-in for the host engine's org.solmerio.engine.index.resource.metrics.DivisionMetricSource (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource.metrics;

/** A metric computed as the quotient of two metrics of the metric index. */
public class DivisionMetricSource extends MetricSourceBase {

	private static final long serialVersionUID = 1L;

	/** The id of the dividend. */
	private final String dividendId;

	/** The id of the divisor. */
	private final String divisorId;

	/** The value when the divisor is zero. */
	private final double valueForZeroDivisor;

	/** Creates the source. */
	public DivisionMetricSource(String dividendId, String divisorId, double valueForZeroDivisor) {
		this.dividendId = dividendId;
		this.divisorId = divisorId;
		this.valueForZeroDivisor = valueForZeroDivisor;
	}

	/** Returns the id of the dividend. */
	public String getDividendId() {
		return dividendId;
	}

	/** Returns the id of the divisor. */
	public String getDivisorId() {
		return divisorId;
	}
}
