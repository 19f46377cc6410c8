// Stand-in for the host engine's org.solmerio.lib.commons.js_export.ExportAsType (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.js_export;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the engine's ExportAsType. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ExportAsType {

	/** The type name used in the export. */
	String value();
}
