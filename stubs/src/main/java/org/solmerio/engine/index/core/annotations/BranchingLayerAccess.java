// Stand-in for the host engine's org.solmerio.engine.index.core.annotations.BranchingLayerAccess (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the engine's BranchingLayerAccess. */
@Retention(RetentionPolicy.RUNTIME)
public @interface BranchingLayerAccess {

	/** The index whose branching layer is accessed. */
	Class<?> value();
}
