// Stand-in for the host engine's org.solmerio.engine.index.migration.StorageMigrator (not part of this program): only the members this program calls.
package org.solmerio.engine.index.migration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Migrates data written in the layout of an older storage system version. Stores opened through a decorated storage
 * system collect what is written into them; {@link #flushBatchMigrationsForOpenStorageSystems()} runs the migrators
 * registered for each store (those of a newer version than the source, in version order, pointwise ones on each
 * entry, batch ones on the whole store), writes the result into the real store and then runs the multi-store
 * migrators of the global storage systems.
 */
public class StorageMigrator {

	/** The version of the data that is written. */
	private final EStorageSystemVersion sourceVersion;

	/** Creates the temporary stores. */
	private final StoreFactory storeFactory;

	/** The migrators. */
	private final StorageMigrationRegistry registry;

	/** The storage systems opened and not yet flushed. */
	private final List<MigratingStorageSystem> openStorageSystems = new ArrayList<>();

	/** Creates the migrator for data of the source version. */
	public StorageMigrator(EStorageSystemVersion sourceVersion, StoreFactory storeFactory,
			StorageMigrationRegistry registry) {
		this.sourceVersion = sourceVersion;
		this.storeFactory = storeFactory;
		this.registry = registry;
	}

	/** Returns whether the store of the backup is imported; no store is dropped by a migration here. */
	public boolean shouldImportStore(String storeName) {
		return true;
	}

	/** Returns a provider of storage systems that migrate what is written into them. */
	public SchemaAwareMigratedStorageSystemProvider decorate(IStorageSystemProvider provider,
			StorageCacheProvider cacheProvider) {
		return new SchemaAwareMigratedStorageSystemProvider(provider, cacheProvider);
	}

	/** Runs the migrations of all data written so far into the real stores. */
	public synchronized void flushBatchMigrationsForOpenStorageSystems() throws StorageException {
		for (MigratingStorageSystem storageSystem : openStorageSystems) {
			storageSystem.flush();
		}
		openStorageSystems.clear();
	}

	/** Returns the migrators of a newer version than the source, in version order. */
	private <M extends IStorageMigrator> List<M> selectNewer(List<M> migrators,
			IStorageMigrator.MigrationContext migrationContext) {
		List<M> result = new ArrayList<>();
		for (M migrator : migrators) {
			if (migrator.getVersion().compareTo(sourceVersion) > 0) {
				migrator.setContext(migrationContext);
				result.add(migrator);
			}
		}
		result.sort(Comparator.comparing(IStorageMigrator::getVersion));
		return result;
	}

	/** Opens storage systems whose stores are migrated. */
	public class SchemaAwareMigratedStorageSystemProvider {

		/** Provides the real storage systems. */
		private final IStorageSystemProvider provider;

		/** Provides the caches. */
		private final StorageCacheProvider cacheProvider;

		private SchemaAwareMigratedStorageSystemProvider(IStorageSystemProvider provider,
				StorageCacheProvider cacheProvider) {
			this.provider = provider;
			this.cacheProvider = cacheProvider;
		}

		/** Opens the migrating global storage system. */
		public SchemaAwareStorageSystem openGlobalStorageSystem(IStorageMigrator.MigrationContext migrationContext)
				throws StorageException {
			return open(IndexLayer.GLOBAL_STORAGE_SYSTEM_NAME, true, migrationContext);
		}

		/** Opens the migrating storage system of the project. */
		public SchemaAwareStorageSystem openProjectStorageSystem(InternalProjectId projectId,
				IStorageMigrator.MigrationContext migrationContext) throws StorageException {
			return open(projectId.asText(), false, migrationContext);
		}

		private SchemaAwareStorageSystem open(String name, boolean global,
				IStorageMigrator.MigrationContext migrationContext) throws StorageException {
			MigratingStorageSystem storageSystem = new MigratingStorageSystem(provider.openStorageSystem(name), global,
					migrationContext);
			synchronized (StorageMigrator.this) {
				openStorageSystems.add(storageSystem);
			}
			return new SchemaAwareStorageSystem(storageSystem, cacheProvider.getCacheProvider(name));
		}
	}

	/** A storage system whose stores with migrators collect what is written until the flush. */
	private class MigratingStorageSystem implements IStorageSystem {

		/** The real storage system. */
		private final IStorageSystem target;

		/** Whether it is the global storage system. */
		private final boolean global;

		/** The context for the migrators. */
		private final IStorageMigrator.MigrationContext migrationContext;

		/** The stores collecting the written data, by store name. */
		private final Map<String, IStore> pendingStores = new HashMap<>();

		private MigratingStorageSystem(IStorageSystem target, boolean global,
				IStorageMigrator.MigrationContext migrationContext) {
			this.target = target;
			this.global = global;
			this.migrationContext = migrationContext;
		}

		@Override
		public synchronized IStore openStore(String storeName) throws StorageException {
			if (getMigrators(storeName).isEmpty()) {
				return target.openStore(storeName);
			}
			IStore pending = pendingStores.get(storeName);
			if (pending == null) {
				pending = storeFactory.createNewStore();
				pendingStores.put(storeName, pending);
			}
			return pending;
		}

		@Override
		public synchronized void removeStore(String storeName) throws StorageException {
			pendingStores.remove(storeName);
			target.removeStore(storeName);
		}

		@Override
		public void close() {
			// flushed by the migrator
		}

		private List<IStorageMigrator> getMigrators(String storeName) {
			List<IStorageMigrator> migrators;
			if (global) {
				migrators = registry.getGlobalMigrators(storeName);
			} else {
				migrators = registry.getProjectMigrators(storeName);
			}
			return selectNewer(migrators, migrationContext);
		}

		/** Migrates the collected data into the real stores, then runs the multi-store migrators. */
		private synchronized void flush() throws StorageException {
			for (Map.Entry<String, IStore> entry : pendingStores.entrySet()) {
				IStore current = entry.getValue();
				for (IStorageMigrator migrator : getMigrators(entry.getKey())) {
					current = migrate(migrator, current);
				}
				StorageUtils.copyStore(current, target.openStore(entry.getKey()));
			}
			pendingStores.clear();
			if (global) {
				for (IMultiStoreMigrator migrator : selectNewer(registry.getGlobalMultiStoreMigrators(),
						migrationContext)) {
					Map<String, IStore> inputs = new HashMap<>();
					for (String name : migrator.getInputStoreNames()) {
						inputs.put(name, target.openStore(name));
					}
					Map<String, IStore> outputs = new HashMap<>();
					for (String name : migrator.getOutputStoreNames()) {
						outputs.put(name, target.openStore(name));
					}
					migrator.migrate(inputs, outputs);
				}
			}
		}

		/** Runs one migrator on the store and returns the store with the result. */
		private IStore migrate(IStorageMigrator migrator, IStore input) throws StorageException {
			IStore output = storeFactory.createNewStore();
			if (migrator instanceof IBatchStorageMigrator) {
				((IBatchStorageMigrator) migrator).migrate(input, output, storeFactory);
			} else if (migrator instanceof IPointwiseStorageMigrator) {
				IPointwiseStorageMigrator pointwise = (IPointwiseStorageMigrator) migrator;
				List<StorageException> failures = new ArrayList<>();
				IKeyValueCallback callback = (key, value) -> {
					try {
						PairList<byte[], byte[]> migrated = pointwise.migrate(key, value);
						output.put(migrated);
					} catch (StorageException e) {
						failures.add(e);
					}
				};
				input.scan(null, null, callback, true);
				if (!failures.isEmpty()) {
					throw failures.get(0);
				}
			} else {
				throw new StorageException("Unsupported migrator " + migrator.getClass().getName());
			}
			storeFactory.removeStore(input);
			return output;
		}
	}
}
