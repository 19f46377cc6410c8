// Stand-in for the host engine's org.solmerio.engine.index.core.annotations.StepParameter (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that is filled from the named parameter of a step or trigger. A list field receives all values of a
 * repeated parameter; a map field receives all parameters whose names start with the given name (by full name).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StepParameter {

	/** The name of the parameter. */
	String value();

	/** Whether the parameter may be missing. */
	boolean optional() default false;
}
