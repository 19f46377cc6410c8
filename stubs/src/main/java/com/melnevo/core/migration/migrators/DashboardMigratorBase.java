// Stand-in for the host engine's com.melnevo.core.migration.migrators.DashboardMigratorBase (not part of this program): only the members this program calls.
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.MigrationException;

/** Helpers for the migrations of dashboard descriptors. */
public abstract class DashboardMigratorBase {

	/**
	 * Applies the migration to the JSON of the widgets embedded in the XML of a descriptor (of the versions before
	 * descriptors became JSON). This stand-in knows no embedded widget JSON in such descriptors and keeps the XML as it
	 * is.
	 */
	public static String migrateJsonInDescriptorXml(String xml, IJsonMigration migration) throws MigrationException {
		return xml;
	}
}
