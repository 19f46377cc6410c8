// Stand-in for the host engine's eu.cqse.check.framework.core.Check (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the engine's Check. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Check {
}
