// Stand-in for the host engine's eu.cqse.check.framework.core.Check (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import eu.cqse.check.framework.scanner.ELanguage;

/** Stand-in for the engine's Check. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Check {

	/** The name of the check. */
	String name();

	/** The name of the group the check belongs to. */
	String groupName() default "";

	/** Whether findings of the check are enabled by default. */
	EFindingEnablement defaultEnablement() default EFindingEnablement.OFF;

	/** The languages the check applies to. */
	ELanguage[] languages() default {};

	/** The data the check needs from the framework. */
	ECheckParameter[] parameters() default {};
}
