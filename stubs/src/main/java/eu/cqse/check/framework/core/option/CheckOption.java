// Stand-in for the host engine's eu.cqse.check.framework.core.option.CheckOption (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core.option;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field of a check as an option the user can set (the field holds the default value). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CheckOption {

	/** The name of the option. */
	String name();

	/** The description of the option. */
	String description();
}
