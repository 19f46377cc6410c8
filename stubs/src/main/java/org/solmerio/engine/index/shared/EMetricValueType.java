// Stand-in for the host engine's org.solmerio.engine.index.shared.EMetricValueType (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.assessment.Assessment;

/** The kinds of metric values. */
public enum EMetricValueType {

	/** Assessment (counts per traffic light color). */
	ASSESSMENT,

	/** Numeric. */
	NUMERIC;

	/** Returns the value of a metric of this kind for an element that has none: an empty assessment, or 0. */
	public Object getDefaultValue() {
		if (this == ASSESSMENT) {
			return new Assessment();
		}
		return 0.0;
	}
}
