// Stand-in for the host engine's com.melnevo.core.migration.migrators.MigrateVersion74Dashboards (not part of this program): only the members this program calls.
package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.node.ObjectNode;

/** Migration of dashboard widgets to version 7.4, which dropped the "hide findings created before start" option. */
public class MigrateVersion74Dashboards {

	/** The name of the dropped parameter. */
	private static final String PARAMETER = "hideFindingsCreatedBeforeStart";

	/** Removes the dropped parameter from the widget. */
	public static void removeHideFindingsCreatedBeforeStartParameter(ObjectNode widget) {
		widget.remove(PARAMETER);
	}
}
