// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.ConfigExposed (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the engine's ConfigExposed. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigExposed {

	/** The name of the option shown in the configuration. */
	String name();

	/** The description of the option. */
	String description() default "";

	/** The visibility level at which the option is shown. */
	EConfigVisibility visibility() default EConfigVisibility.DEFAULT;

	/** Whether a change of the option requires a re-analysis. */
	boolean changeRequiresReAnalysis() default true;

	/** Whether the option's text spans several lines. */
	boolean multilineText() default false;

	/** The names of options that only apply if this option is set. */
	String[] dependentOptions() default {};
}
