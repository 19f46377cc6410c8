// Stand-in for the host engine's org.solmerio.engine.index.shared.OptionFieldDescription (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the engine's OptionFieldDescription. */
@Retention(RetentionPolicy.RUNTIME)
public @interface OptionFieldDescription {

	/** The description of the option field. */
	String description();
}
