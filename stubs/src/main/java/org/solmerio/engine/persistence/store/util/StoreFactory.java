// Stand-in for the host engine's org.solmerio.engine.persistence.store.util.StoreFactory (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Creates temporary stores for scratch data. This stand-in keeps them in memory; the storage directory it is given is
 * only created and removed.
 */
public class StoreFactory implements IFactory<IStore, StorageException> {

	/** The stores created and not yet removed. */
	private final List<IStore> stores = new ArrayList<>();

	private StoreFactory() {
		// created by runWithTemporaryOnDiskStoreFactory
	}

	/** Creates a new directory for temporary stores below the parent directory. */
	public static File createTemporaryStorageDirectory(File parentDirectory, String prefix) throws IOException {
		FileSystemUtils.ensureDirectoryExists(parentDirectory);
		return Files.createTempDirectory(parentDirectory.toPath(), prefix).toFile();
	}

	/**
	 * Runs the action with a store factory whose stores exist only while the action runs; the directory is removed
	 * afterwards.
	 */
	public static <X extends Exception> void runWithTemporaryOnDiskStoreFactory(
			CollectionUtils.ConsumerWithException<StoreFactory, X> action, File storageDirectory)
			throws X, StorageException {
		StoreFactory storeFactory = new StoreFactory();
		try {
			action.accept(storeFactory);
		} finally {
			storeFactory.removeAllStores();
			FileSystemUtils.deleteRecursively(storageDirectory);
		}
	}

	@Override
	public IStore create() throws StorageException {
		return createNewStore();
	}

	/** Creates a new empty store. */
	public synchronized IStore createNewStore() throws StorageException {
		IStore store = new InMemoryStore();
		stores.add(store);
		return store;
	}

	/** Removes the store and its content. */
	public synchronized void removeStore(IStore store) throws StorageException {
		StorageUtils.clearStore(store);
		stores.remove(store);
	}

	/** Removes all stores and their content. */
	public synchronized void removeAllStores() throws StorageException {
		for (IStore store : new ArrayList<>(stores)) {
			removeStore(store);
		}
	}
}
