// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.ELineCoverage (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage;

/** Stand-in for the engine's ELineCoverage. */
public enum ELineCoverage {

	/** Fully covered. */
	FULLY_COVERED,

	/** Not covered. */
	NOT_COVERED,

	/** Partially covered. */
	PARTIALLY_COVERED;
}
