// Stand-in for the host engine's com.melnevo.core.migration.migrators.MigrateVersion95Dashboards (not part of this program): only the members this program calls.
package com.melnevo.core.migration.migrators;

/** Stand-in for the engine's MigrateVersion95Dashboards. */
public class MigrateVersion95Dashboards {
}
