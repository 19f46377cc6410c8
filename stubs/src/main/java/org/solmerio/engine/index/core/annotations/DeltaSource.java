// Stand-in for the host engine's org.solmerio.engine.index.core.annotations.DeltaSource (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field of an analysis step that receives the changes of an index. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DeltaSource {

	/** The class of the index whose changes are delivered. */
	Class<?> value();

	/** The name of the index, if not its default name. */
	String indexName() default "";
}
