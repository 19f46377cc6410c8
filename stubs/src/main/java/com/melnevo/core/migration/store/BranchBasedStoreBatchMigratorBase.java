// Stand-in for the host engine's com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase (not part of this program): only the members this program calls.
package com.melnevo.core.migration.store;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Migrates the values (and keys) of a branched store, commit by commit. Entries that are not data of a commit (commit
 * infos, heads) and deletions are copied unchanged; a value migrated to {@code null} becomes a deletion.
 */
public abstract class BranchBasedStoreBatchMigratorBase implements IBatchStorageMigrator {

	/** The version the migration leads to. */
	private final EStorageSystemVersion version;

	/** Whether the values are LZ4 compressed (they are handed to {@link #migrateValue} decompressed). */
	private final boolean compressed;

	/** Creates the migrator. */
	protected BranchBasedStoreBatchMigratorBase(EStorageSystemVersion version, boolean compressed) {
		this.version = version;
		this.compressed = compressed;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return version;
	}

	/** Returns the migrated value of the entry, {@code null} to delete it. */
	public abstract byte[] migrateValue(byte[] originalKey, byte[] value) throws StorageException;

	/** Returns the migrated key; by default the key stays. */
	protected byte[] migrateKey(byte[] originalKey) {
		return originalKey;
	}

	/** Returns whether the entry is dropped; by default none is. */
	protected boolean shouldSkipEntry(byte[] originalKey) {
		return false;
	}

	/** Adjusts the migrated entries of one commit (values decompressed, {@code null} for deletions). */
	protected void postProcessMigratedValues(PairList<byte[], byte[]> migratedValues) throws StorageException {
		// nothing by default
	}

	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		Map<ByteBuffer, PairList<byte[], byte[]>> entriesByCommit = new LinkedHashMap<>();
		PairList<byte[], byte[]> otherEntries = new PairList<>();
		input.scan(null, null, (rawKey, rawValue) -> {
			Pair<byte[], byte[]> commitAndKey = BranchCommitInfoBasedBranchingLayerBase.splitDataKey(rawKey);
			if (commitAndKey == null) {
				otherEntries.add(rawKey, rawValue);
			} else {
				entriesByCommit.computeIfAbsent(ByteBuffer.wrap(commitAndKey.getFirst()), name -> new PairList<>())
						.add(commitAndKey.getSecond(), rawValue);
			}
		}, true);
		output.put(otherEntries);
		for (Map.Entry<ByteBuffer, PairList<byte[], byte[]>> commit : entriesByCommit.entrySet()) {
			byte[] commitName = commit.getKey().array();
			PairList<byte[], byte[]> migrated = new PairList<>();
			PairList<byte[], byte[]> entries = commit.getValue();
			for (int i = 0; i < entries.size(); i++) {
				byte[] key = entries.getFirst(i);
				if (shouldSkipEntry(key)) {
					continue;
				}
				byte[] value = BranchCommitReadingStore.unmark(entries.getSecond(i));
				if (value != null) {
					if (compressed) {
						value = LZ4Utils.decompress(value);
					}
					value = migrateValue(key, value);
				}
				migrated.add(migrateKey(key), value);
			}
			postProcessMigratedValues(migrated);
			for (int i = 0; i < migrated.size(); i++) {
				byte[] value = migrated.getSecond(i);
				if (value != null && compressed) {
					value = LZ4Utils.compress(value);
				}
				output.put(BranchCommitInfoBasedBranchingLayerBase.createDataKey(commitName, migrated.getFirst(i)),
						BranchCommitReadingStore.mark(value));
			}
		}
	}
}
