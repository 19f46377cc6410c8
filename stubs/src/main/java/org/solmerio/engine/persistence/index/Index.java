// Stand-in for the host engine's org.solmerio.engine.persistence.index.Index (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.persistence.index.schema.EStorageOption;

/** Declares a class as an index: its storage name and the options of its store. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Index {

	/** The name of the index's store. */
	String name();

	/** The options of the index's store. */
	EStorageOption[] options() default {};
}
