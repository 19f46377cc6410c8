// Stand-in for the host engine's org.solmerio.lib.commons.options.OptionHandler (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.options;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field whose object holds further {@link Option} methods of a {@link CommandLineBase}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface OptionHandler {
	// marker only
}
