// Stand-in for the host engine's org.solmerio.engine.index.shared.tests.ETestExecutionResult (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared.tests;

/** Stand-in for the engine's ETestExecutionResult. */
public enum ETestExecutionResult {

	/** Error. */
	ERROR,

	/** Failure. */
	FAILURE,

	/** Ignored. */
	IGNORED,

	/** Inconclusive. */
	INCONCLUSIVE,

	/** Passed. */
	PASSED,

	/** Skipped. */
	SKIPPED;
}
