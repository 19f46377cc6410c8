// Stand-in for the host engine's org.solmerio.engine.index.core.annotations.GlobalIndexAccess (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field of an analysis step that the engine fills with a global index. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GlobalIndexAccess {

	/** The access modes of the step to the index. */
	EIndexAccessMode[] value();
}
