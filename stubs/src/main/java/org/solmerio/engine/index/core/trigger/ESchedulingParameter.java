// Stand-in for the host engine's org.solmerio.engine.index.core.trigger.ESchedulingParameter (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.trigger;

/** Stand-in for the engine's ESchedulingParameter. */
public enum ESchedulingParameter {

	/** Concurrency. */
	CONCURRENCY,

	/** Ignore for rollback. */
	IGNORE_FOR_ROLLBACK,

	/** Low prio. */
	LOW_PRIO,

	/** Max delta size. */
	MAX_DELTA_SIZE,

	/** Merge input deltas. */
	MERGE_INPUT_DELTAS,

	/** Period seconds. */
	PERIOD_SECONDS,

	/** Run to exhaustion. */
	RUN_TO_EXHAUSTION,

	/** Warm up iterations. */
	WARM_UP_ITERATIONS;
}
