// Stand-in for the host engine's org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.schema;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;

import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A storage system that knows the index behind each of its stores. Opening an index records it in the schema (kept
 * in the store {@value #SCHEMA_STORE_NAME} as store name to index class name), opens its store (the store of the
 * name in its {@link Index} annotation, or a given name; values compressed if the annotation says
 * {@link EStorageOption#COMPRESSED}) and creates the index on it.
 */
public class SchemaAwareStorageSystem implements IStorageSystem {

	/** The name of the store that keeps the schema. */
	public static final String SCHEMA_STORE_NAME = "schema";

	/** Wraps the stores of indexes opened from now on ({@code null} for none); set through {@link #getSchema()}. */
	private java.util.function.UnaryOperator<IStore> storeDecorator;

	/** The storage system holding the stores. */
	private final IStorageSystem storageSystem;

	/** The cache of the storage system. */
	private final StorageCacheProvider.StorageSystemCacheProvider cacheProvider;

	/** Creates the storage system on the raw one. */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider cacheProvider) {
		this.storageSystem = storageSystem;
		this.cacheProvider = cacheProvider;
	}

	/** Returns the raw storage system. */
	public IStorageSystem getRawStorageSystem() {
		return storageSystem;
	}

	/** Returns the cache of the storage system. */
	public StorageCacheProvider.StorageSystemCacheProvider getCacheProvider() {
		return cacheProvider;
	}

	/** Opens the global index of the class. */
	public <T> T openGlobalIndex(Class<T> indexClass) throws StorageException {
		return openProjectIndex(indexClass, null);
	}

	/** Opens the index of the class, in the version the history access option gives ({@code null}: unversioned). */
	public <T> T openProjectIndex(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return openProjectIndex(indexClass, getIndexName(indexClass), historyAccessOption);
	}

	/** Opens the index of the class on the store of the given name. */
	public <T> T openProjectIndex(Class<T> indexClass, String storeName, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return createIndex(indexClass, openStoreChecked(storeName, indexClass, this, true, historyAccessOption));
	}

	/**
	 * Opens the store of the index class in the given storage system. If the schema has no entry for it, the entry
	 * is added if allowed, else the opening fails.
	 */
	public IStore openStoreChecked(String storeName, Class<?> indexClass, SchemaAwareStorageSystem storageSystem,
			boolean addToSchemaIfMissing, HistoryAccessOption historyAccessOption) throws StorageException {
		IStore schemaStore = storageSystem.openStore(SCHEMA_STORE_NAME);
		byte[] registered = schemaStore.getWithString(storeName);
		if (registered == null) {
			if (!addToSchemaIfMissing) {
				throw new StorageException("No index " + storeName + " in the schema");
			}
			schemaStore.putWithString(storeName, indexClass.getName().getBytes(StandardCharsets.UTF_8));
		}
		IStore store = storageSystem.openStore(storeName);
		if (new SchemaEntry<>(indexClass).usesOption(EStorageOption.COMPRESSED)) {
			store = new CompressingStore(store);
		}
		if (historyAccessOption != null) {
			store = historyAccessOption.createStore(store, new SchemaEntry<>(indexClass));
		}
		if (storageSystem.storeDecorator != null) {
			store = storageSystem.storeDecorator.apply(store);
		}
		return store;
	}

	/** Opens the branching layer of the store of the index class. */
	public CommitLayeringBranchingLayer openBranchingLayer(Class<?> indexClass) throws StorageException {
		return new CommitLayeringBranchingLayer(openStoreChecked(getIndexName(indexClass), indexClass, this, true,
				null));
	}

	/** Returns whether the schema has an index of the store name. */
	public boolean hasIndex(String storeName) throws StorageException {
		return openStore(SCHEMA_STORE_NAME).getWithString(storeName) != null;
	}

	/** Returns the schema: the entries of all opened indexes. */
	public IndexSchema getSchema() throws StorageException {
		IndexSchema schema = new IndexSchema(decorator -> storeDecorator = decorator);
		PairList<byte[], byte[]> entries = openStore(SCHEMA_STORE_NAME).getEntriesStartingWith("");
		for (int i = 0; i < entries.size(); i++) {
			String className = new String(entries.getSecond(i), StandardCharsets.UTF_8);
			try {
				schema.addEntry(new String(entries.getFirst(i), StandardCharsets.UTF_8),
						new SchemaEntry<>(Class.forName(className)));
			} catch (ClassNotFoundException e) {
				throw new StorageException("Unknown index class " + className, e);
			}
		}
		return schema;
	}

	/** Adds the entries of the schema that are not yet in this storage system's schema. */
	public void addSchema(IndexSchema schema) throws StorageException {
		IStore schemaStore = openStore(SCHEMA_STORE_NAME);
		for (String storeName : schema.getEntryNames()) {
			if (schemaStore.getWithString(storeName) == null) {
				schemaStore.putWithString(storeName,
						schema.getEntry(storeName).getIndexClass().getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	@Override
	public IStore openStore(String storeName) throws StorageException {
		return storageSystem.openStore(storeName);
	}

	@Override
	public void removeStore(String storeName) throws StorageException {
		storageSystem.removeStore(storeName);
		openStore(SCHEMA_STORE_NAME).removeWithString(storeName);
	}

	@Override
	public void close() throws StorageException {
		// the raw storage system belongs to whoever created it
	}

	/** Returns the store name from the index's {@link Index} annotation. */
	public static String getIndexName(Class<?> indexClass) {
		Index index = indexClass.getAnnotation(Index.class);
		if (index == null) {
			throw new IllegalArgumentException("Class " + indexClass.getName() + " has no @Index annotation");
		}
		return index.name();
	}

	/** Creates the index on the store by its constructor that takes the store. */
	private static <T> T createIndex(Class<T> indexClass, IStore store) throws StorageException {
		try {
			return indexClass.getConstructor(IStore.class).newInstance(store);
		} catch (InvocationTargetException e) {
			throw new StorageException("Cannot create index " + indexClass.getName(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new StorageException("Cannot create index " + indexClass.getName(), e);
		}
	}
}
