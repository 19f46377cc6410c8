// Stand-in for the host engine's com.melnevo.core.migration.store.SerializedValueMigratorBase (not part of this program): only the members this program calls.
package com.melnevo.core.migration.store;

import java.io.IOException;

import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;

/**
 * Base class of migrators that change Java-serialized values without their classes: each value is parsed into a pool
 * of serialized entities, migrated there and written back.
 */
public abstract class SerializedValueMigratorBase implements IPointwiseStorageMigrator {

	/** Migrates the entities of a value. */
	protected abstract void migrate(SerializedEntityPool entityPool) throws IOException;

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		try {
			SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
			migrate(entityPool);
			return PairList.from(key, SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities()));
		} catch (IOException e) {
			throw new StorageException("Cannot migrate serialized value: " + e.getMessage(), e);
		}
	}
}
