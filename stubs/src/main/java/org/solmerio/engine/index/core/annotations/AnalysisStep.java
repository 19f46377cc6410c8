// Stand-in for the host engine's org.solmerio.engine.index.core.annotations.AnalysisStep (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the engine's AnalysisStep. */
@Retention(RetentionPolicy.RUNTIME)
public @interface AnalysisStep {
}
