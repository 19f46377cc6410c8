// Stand-in for the host engine's com.melnevo.core.migration.migrators.MigrateVersion46Dashboards (not part of this program): only the members this program calls.
package com.melnevo.core.migration.migrators;

/** Migration of dashboard descriptors to version 4.6. This stand-in knows no renamed parameters. */
public class MigrateVersion46Dashboards {

	/** Returns the descriptor XML with the parameter names of version 4.6 (unchanged in this stand-in). */
	public static String replaceParameterNames(String xml) {
		return xml;
	}
}
