// Stand-in for the host engine's org.solmerio.engine.index.migration.StorageMigrationRegistry (not part of this program): only the members this program calls.
package org.solmerio.engine.index.migration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the storage migrators: per store name those of project and of global stores, and the global migrators that
 * work on several stores. Migrators are kept in the order of registration.
 */
public class StorageMigrationRegistry {

	/** The registry of this server. */
	public static final StorageMigrationRegistry MELNEVO_INSTANCE = new StorageMigrationRegistry();

	/** Migrators of project stores by store name. */
	private final Map<String, List<IStorageMigrator>> projectMigrators = new ConcurrentHashMap<>();

	/** Migrators of global stores by store name. */
	private final Map<String, List<IStorageMigrator>> globalMigrators = new ConcurrentHashMap<>();

	/** Migrators of several global stores. */
	private final List<IMultiStoreMigrator> globalMultiStoreMigrators = Collections.synchronizedList(new ArrayList<>());

	/** Registers a migrator of the project store of the name. */
	public void registerProjectMigrator(String storeName, IStorageMigrator migrator) {
		projectMigrators.computeIfAbsent(storeName, name -> Collections.synchronizedList(new ArrayList<>()))
				.add(migrator);
	}

	/** Registers a migrator of the global store of the name. */
	public void registerGlobalMigrator(String storeName, IStorageMigrator migrator) {
		globalMigrators.computeIfAbsent(storeName, name -> Collections.synchronizedList(new ArrayList<>()))
				.add(migrator);
	}

	/** Registers a migrator of several global stores. */
	public void registerGlobalMultiStoreMigrator(IMultiStoreMigrator migrator) {
		globalMultiStoreMigrators.add(migrator);
	}

	/** Returns the migrators of the project store of the name. */
	public List<IStorageMigrator> getProjectMigrators(String storeName) {
		return new ArrayList<>(projectMigrators.getOrDefault(storeName, List.of()));
	}

	/** Returns the migrators of the global store of the name. */
	public List<IStorageMigrator> getGlobalMigrators(String storeName) {
		return new ArrayList<>(globalMigrators.getOrDefault(storeName, List.of()));
	}

	/** Returns the migrators of several global stores. */
	public List<IMultiStoreMigrator> getGlobalMultiStoreMigrators() {
		return new ArrayList<>(globalMultiStoreMigrators);
	}
}
