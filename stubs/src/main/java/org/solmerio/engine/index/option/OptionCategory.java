// Stand-in for the host engine's org.solmerio.engine.index.option.OptionCategory (not part of this program): only the members this program calls.
package org.solmerio.engine.index.option;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the engine's OptionCategory. */
@Retention(RetentionPolicy.RUNTIME)
public @interface OptionCategory {

	/** The category the option is listed in. */
	EOptionCategory category();

	/** Position of the option within its category; lower values come first. */
	int orderingHint() default 0;
}
