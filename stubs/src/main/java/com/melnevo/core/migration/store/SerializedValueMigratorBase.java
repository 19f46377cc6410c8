// Stand-in for the host engine's com.melnevo.core.migration.store.SerializedValueMigratorBase (not part of this program): only the members this program calls.
package com.melnevo.core.migration.store;

/** Stand-in for the engine's SerializedValueMigratorBase. */
public abstract class SerializedValueMigratorBase {
}
