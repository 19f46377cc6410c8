// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.NumericThresholds (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

import java.io.Serializable;

/**
 * A yellow and a red threshold of a numeric value (values above a threshold reach its color). The text form, used
 * for configuration options, is "yellow, red" (e.g. "10, 20").
 */
public class NumericThresholds implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The yellow threshold. */
	private final double yellowThreshold;

	/** The red threshold. */
	private final double redThreshold;

	/** Creates the thresholds. */
	public NumericThresholds(double yellowThreshold, double redThreshold) {
		this.yellowThreshold = yellowThreshold;
		this.redThreshold = redThreshold;
	}

	/** Creates the thresholds from the text form "yellow, red" (also separated by ';' or blanks). */
	public NumericThresholds(String text) {
		String[] parts = text.trim().split("\\s*[,;]\\s*|\\s+");
		if (parts.length != 2) {
			throw new IllegalArgumentException("Expected 'yellow, red' thresholds but got: " + text);
		}
		this.yellowThreshold = Double.parseDouble(parts[0]);
		this.redThreshold = Double.parseDouble(parts[1]);
	}

	/** Returns the yellow threshold. */
	public double getYellowThreshold() {
		return yellowThreshold;
	}

	/** Returns the red threshold. */
	public double getRedThreshold() {
		return redThreshold;
	}

	/** Returns the text form "yellow, red". */
	@Override
	public String toString() {
		return format(yellowThreshold) + ", " + format(redThreshold);
	}

	/** Formats whole numbers without fraction. */
	private static String format(double value) {
		if (value == Math.rint(value) && !Double.isInfinite(value)) {
			return Long.toString((long) value);
		}
		return Double.toString(value);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof NumericThresholds)) {
			return false;
		}
		NumericThresholds thresholds = (NumericThresholds) other;
		return Double.compare(yellowThreshold, thresholds.yellowThreshold) == 0
				&& Double.compare(redThreshold, thresholds.redThreshold) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(yellowThreshold) * 31 + Double.hashCode(redThreshold);
	}
}
