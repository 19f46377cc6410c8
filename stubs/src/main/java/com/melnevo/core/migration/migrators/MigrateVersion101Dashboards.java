// Stand-in for the host engine's com.melnevo.core.migration.migrators.MigrateVersion101Dashboards (not part of this program): only the members this program calls.
package com.melnevo.core.migration.migrators;

/** Stand-in for the engine's MigrateVersion101Dashboards. */
public class MigrateVersion101Dashboards {
}
