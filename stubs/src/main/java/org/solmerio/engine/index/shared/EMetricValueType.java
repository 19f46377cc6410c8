// Stand-in for the host engine's org.solmerio.engine.index.shared.EMetricValueType (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

/** Stand-in for the engine's EMetricValueType. */
public enum EMetricValueType {

	/** Assessment. */
	ASSESSMENT,

	/** Numeric. */
	NUMERIC;
}
