// Stand-in for the host engine's org.solmerio.lib.commons.options.Option (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.options;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a {@link CommandLineBase} (or of an {@link OptionHandler} object) as a command line option. The
 * method takes no parameter (a flag) or one parameter that receives the option's value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Option {

	/** The short name, used as {@code -c}. The default {@code '\0'} means none. */
	char shortName() default '\0';

	/** The long name, used as {@code --name}. */
	String longName();

	/** The description shown in the usage. */
	String description();
}
