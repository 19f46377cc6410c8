// Stand-in for the host engine's org.solmerio.engine.index.core.trigger.ETriggerConcurrency (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.trigger;

/** Stand-in for the engine's ETriggerConcurrency. */
public enum ETriggerConcurrency {

	/** Output isolated. */
	OUTPUT_ISOLATED,

	/** Parallel. */
	PARALLEL,

	/** Priority fully isolated. */
	PRIORITY_FULLY_ISOLATED;
}
