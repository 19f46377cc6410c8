// Stand-in for the host engine's org.solmerio.engine.service.api.provider.RegExFlags (not part of this program): only the members this program calls.
package org.solmerio.engine.service.api.provider;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the engine's RegExFlags. */
@Retention(RetentionPolicy.RUNTIME)
public @interface RegExFlags {

	/** The {@link java.util.regex.Pattern} flags used to compile the expression. */
	int value();
}
