// Stand-in for the host engine's org.solmerio.engine.index.migration.IStorageMigrator (not part of this program): only the members this program calls.
package org.solmerio.engine.index.migration;

import java.util.ArrayList;
import java.util.List;

/** Migrates stored data to the layout of a storage system version. */
public interface IStorageMigrator {

	/** Returns the version whose layout the migration produces. */
	EStorageSystemVersion getVersion();

	/** Hands the migrator the context of the data that is migrated. */
	default void setContext(MigrationContext migrationContext) {
		// most migrators need no context
	}

	/** Data the migrators may need besides the migrated store, such as the project configuration. */
	class MigrationContext {

		/** The context objects. */
		private final List<Object> objects = new ArrayList<>();

		/** Adds an object. */
		public void add(Object object) {
			objects.add(object);
		}

		/** Returns the first added object of the type, or {@code null}. */
		public <T> T get(Class<T> type) {
			for (Object object : objects) {
				if (type.isInstance(object)) {
					return type.cast(object);
				}
			}
			return null;
		}
	}
}
