// Stand-in for the host engine's com.melnevo.core.migration.migrators.MigrateVersion73Dashboards (not part of this program): only the members this program calls.
package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.node.ObjectNode;

/** Migration of dashboard widgets to version 7.3. This stand-in knows no broken additional paths to repair. */
public class MigrateVersion73Dashboards {

	/** Repairs the additional paths parameter of the widget (nothing to repair in this stand-in). */
	public static void repairAdditionalPathsParameter(ObjectNode widget) {
		// nothing known to repair
	}
}
