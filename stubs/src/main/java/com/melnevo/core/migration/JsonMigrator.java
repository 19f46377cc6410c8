// Stand-in for the host engine's com.melnevo.core.migration.JsonMigrator (not part of this program): only the members this program calls.
package com.melnevo.core.migration;

/** Stand-in for the engine's JsonMigrator. */
public class JsonMigrator {
}
