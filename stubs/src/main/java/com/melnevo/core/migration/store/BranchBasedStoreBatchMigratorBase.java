// Stand-in for the host engine's com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase (not part of this program): only the members this program calls.
package com.melnevo.core.migration.store;

/** Stand-in for the engine's BranchBasedStoreBatchMigratorBase. */
public abstract class BranchBasedStoreBatchMigratorBase {
}
