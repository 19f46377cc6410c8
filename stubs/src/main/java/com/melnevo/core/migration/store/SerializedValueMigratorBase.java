// Stand-in for the host engine's com.melnevo.core.migration.store.SerializedValueMigratorBase (not part of this program): only the members this program calls.
package com.melnevo.core.migration.store;

import java.io.IOException;
import java.io.Serializable;

import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of migrators that change Java-serialized values without their classes: each value is parsed into a pool
 * of serialized entities, migrated there and written back.
 */
public abstract class SerializedValueMigratorBase implements IPointwiseStorageMigrator {

	/** Whether the migrator may add entries to the store (besides the migrated ones). */
	private final boolean mayAddEntries;

	/** The entries added while migrating the current value. */
	private final PairList<byte[], byte[]> addedEntries = new PairList<>();

	/** Creates a migrator that only changes the values it is given. */
	protected SerializedValueMigratorBase() {
		this(false);
	}

	/** Creates a migrator that, if {@code mayAddEntries} is set, may also add entries with {@link #addEntryToStore}. */
	protected SerializedValueMigratorBase(boolean mayAddEntries) {
		this.mayAddEntries = mayAddEntries;
	}

	/** Migrates the entities of a value. */
	protected abstract void migrate(SerializedEntityPool entityPool) throws IOException;

	/** Adds an entry (the value Java-serialized) to the store, besides the migrated value. */
	protected void addEntryToStore(String key, Serializable value) throws IOException {
		CCSMAssert.isTrue(mayAddEntries, "This migrator was not created to add entries");
		try {
			addedEntries.add(StringUtils.stringToBytes(key), StorageUtils.serialize(value));
		} catch (StorageException e) {
			throw new IOException("Cannot serialize the entry for " + key, e);
		}
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		try {
			addedEntries.clear();
			SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
			migrate(entityPool);
			PairList<byte[], byte[]> result = PairList.from(key,
					SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities()));
			result.addAll(addedEntries);
			return result;
		} catch (IOException e) {
			throw new StorageException("Cannot migrate serialized value: " + e.getMessage(), e);
		}
	}
}
