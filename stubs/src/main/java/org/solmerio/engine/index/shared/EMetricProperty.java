// Stand-in for the host engine's org.solmerio.engine.index.shared.EMetricProperty (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

/** Stand-in for the engine's EMetricProperty. */
public enum EMetricProperty {

	/** Hidden. */
	HIDDEN,

	/** Low is bad. */
	LOW_IS_BAD,

	/** Quality neutral. */
	QUALITY_NEUTRAL,

	/** Ratio metric. */
	RATIO_METRIC,

	/** Size metric. */
	SIZE_METRIC;
}
