// Stand-in for the host engine's org.solmerio.engine.index.core.LogIndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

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

	/** Returns the number of entries per log level, indexed by the levels' ordinals. */
	public int[] getLogLevelFrequencies() throws StorageException {
		int[] frequencies = new int[EIndexLogLevel.values().length];
		for (EIndexLogLevel level : EIndexLogLevel.values()) {
			store.scanKeys(new byte[] { (byte) level.ordinal() }, (key, value) -> frequencies[level.ordinal()]++);
		}
		return frequencies;
	}
}
