// Stand-in for the host engine's com.melnevo.core.migration.migrators.MigrateVersion95Dashboards (not part of this program): only the members this program calls.
package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.migration.MigrationException;

import java.io.IOException;

/**
 * Migration of dashboard descriptors to the format of version 9.5. This stand-in knows no content change of that
 * format: it checks that the descriptor is JSON and keeps it as it is.
 */
public class MigrateVersion95Dashboards {

	/** Returns the descriptor (JSON) in the format of version 9.5. */
	public static String migrateDescriptor(String json) throws MigrationException {
		try {
			new ObjectMapper().readTree(json);
		} catch (IOException e) {
			throw new MigrationException(e);
		}
		return json;
	}
}
