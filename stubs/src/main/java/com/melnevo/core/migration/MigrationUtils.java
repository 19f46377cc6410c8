// Stand-in for the host engine's com.melnevo.core.migration.MigrationUtils (not part of this program): only the members this program calls.
package com.melnevo.core.migration;

/** Stand-in for the engine's MigrationUtils. */
public class MigrationUtils {
}
