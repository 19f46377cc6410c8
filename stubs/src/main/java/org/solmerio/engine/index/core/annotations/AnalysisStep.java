// Stand-in for the host engine's org.solmerio.engine.index.core.annotations.AnalysisStep (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;

/** Declares properties of an analysis step class (e.g. that its input deltas may be merged). */
@Retention(RetentionPolicy.RUNTIME)
public @interface AnalysisStep {

	/** Scheduling hints for the step. */
	EAnalysisStepParameter[] hints() default {};
}
