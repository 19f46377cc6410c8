// Stand-in for the host engine's org.solmerio.engine.index.core.LogIndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Base class of the log indexes. The key of an entry starts with the ordinal of its {@link EIndexLogLevel log level}
 * (one byte), followed by the entry's timestamp.
 */
public abstract class LogIndexBase extends IndexBase {

	/** The log levels. */
	public enum EIndexLogLevel {

		/** Information. */
		INFO,

		/** Warning. */
		WARN,

		/** Error. */
		ERROR
	}

	/** Creates the index on the given store. */
	protected LogIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Returns the entries of the level whose timestamp (the 8 bytes after the level in the key, big-endian) lies in
	 * [fromTimestamp, toTimestamp], in key order; the values are the serialized entries.
	 */
	protected <T> List<T> readEntries(EIndexLogLevel level, long fromTimestamp, long toTimestamp)
			throws StorageException {
		List<byte[]> values = new ArrayList<>();
		store.scan(new byte[] { (byte) level.ordinal() }, (key, value) -> {
			if (key.length >= 9) {
				long timestamp = ByteBuffer.wrap(key, 1, 8).getLong();
				if (timestamp >= fromTimestamp && timestamp <= toTimestamp) {
					values.add(value);
				}
			}
		});
		return StorageUtils.deserializeValues(values);
	}

	/** Returns the number of entries per log level, indexed by the levels' ordinals. */
	public int[] getLogLevelFrequencies() throws StorageException {
		int[] frequencies = new int[EIndexLogLevel.values().length];
		for (EIndexLogLevel level : EIndexLogLevel.values()) {
			store.scanKeys(new byte[] { (byte) level.ordinal() }, (key, value) -> frequencies[level.ordinal()]++);
		}
		return frequencies;
	}
}
