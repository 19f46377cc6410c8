// Stand-in for the host engine's org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.capability;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;

/** The capability of a storage system provider to write a consistent snapshot of all its stores. */
public interface ISnapshotBackupCapability {

	/** Hands all stores (of all storage systems) with their entries to the consumer. */
	void createSnapshotBackup(ISnapshotConsumer consumer) throws IOException, StorageException;

	/** Receives the stores of a snapshot and their entries. */
	interface ISnapshotConsumer {

		/** Starts the store of the given name in the given partition (storage system). */
		void startStore(String partitionName, String storeName) throws IOException;

		/** Receives an entry of the current store. */
		void writeKeyValue(byte[] key, byte[] value) throws IOException;

		/** Ends the current store. */
		void endStore() throws IOException;
	}
}
