// Stand-in for the host engine's com.melnevo.core.migration.IJsonMigration (not part of this program): only the members this program calls.
package com.melnevo.core.migration;

import com.fasterxml.jackson.databind.node.ObjectNode;

/** A migration step that changes a JSON object in place. */
@FunctionalInterface
public interface IJsonMigration {

	/** Migrates the JSON object in place. */
	void migrateJson(ObjectNode json);
}
