// Stand-in for the host engine's org.solmerio.engine.index.option.CustomTypeOption (not part of this program): only the members this program calls.
package org.solmerio.engine.index.option;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the engine's CustomTypeOption. */
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomTypeOption {
}
