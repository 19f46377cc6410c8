/*
 * Rewrites the .net mapping index commit by commit. migrate sorts the input's commits by the
 * numeric part of their keys. For each commit it opens a read view on the input and an inserting
 * view on the output, using the commit's parent, and passes both to
 * migrateAndCopyStoreForSingleCommit. That method compares the read view with what the write view
 * already shows, then puts only changed values and removes leftover keys. Each value goes through
 * migrateValue, which turns the serialized mapping object into a short binary record.
 */
package com.melnevo.index.migration;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * Migrates the .net mapping index, replacing each serialized mapping object by
 * its uniform path, start and end written in binary form.
 */
public class MigrateVersion44DotnetMappingIndex implements IBatchStorageMigrator {

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V44;
	}

	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		input = new CompressingStore(input);
		output = new CompressingStore(output);

		CommitLayeringBranchingLayer inputLayer = new CommitLayeringBranchingLayer(input);

		List<byte[]> commitKeys = inputLayer.getCommitKeys();
		List<Pair<String, Long>> parsedKeys = CollectionUtils.map(commitKeys,
				BranchCommitInfoBasedBranchingLayerBase::parseCommitKey);

		// Commits are migrated in ascending order of the numeric part of the parsed key, so keys
		// numbered 7, 3, 5 are handled as 3, 5, 7.
		Collections.sort(parsedKeys, Comparator.comparing(ImmutablePair::getSecond));

		for (Pair<String, Long> parsedKey : parsedKeys) {
			byte[] commitName = BranchCommitInfoBasedBranchingLayerBase.createCommitName(parsedKey.getFirst(),
					parsedKey.getSecond());
			BranchCommitInfo commit = inputLayer.readCommit(commitName);

			BranchCommitReadingStore readView = new BranchCommitReadingStore(input, commitName);
			// The inserting view gets the input commit's parent, so the output commit keeps the
			// same parent link.
			BranchCommitInsertingStore writeView = new BranchCommitInsertingStore(output, commitName,
					commit.getParentCommitName());

			migrateAndCopyStoreForSingleCommit(readView, writeView);
		}
	}

	private static void migrateAndCopyStoreForSingleCommit(BranchCommitReadingStore readView,
			BranchCommitInsertingStore writeView) throws StorageException {
		// This records every key the write view shows before anything is written, because the
		// empty prefix scans all keys. The map is locked on each access since the scan callbacks
		// share it.
		Map<ByteArrayWrapper, byte[]> existingValues = new HashMap<>();
		writeView.scan(new byte[0], (key, value) -> {
			synchronized (existingValues) {
				existingValues.put(new ByteArrayWrapper(key), value);
			}
		});

		PairList<byte[], byte[]> valuesToInsert = new PairList<>();

		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				try {
					byte[] existingValue;
					synchronized (existingValues) {
						// Removing the key marks it as still present in the read view; any key
						// left in the map after the scan has no counterpart there and is deleted
						// below.
						existingValue = existingValues.remove(new ByteArrayWrapper(key));
					}
					byte[] newValue = migrateValue(value);
					// A key is queued only if its migrated value differs from what the write view
					// already shows; a null existing value never equals the new array, so new keys
					// are always queued.
					if (!Arrays.equals(existingValue, newValue)) {
						synchronized (valuesToInsert) {
							valuesToInsert.add(key, newValue);
						}
					}
				} catch (IOException e) {
					throw new StorageException(e);
				}
			}
		};
		readView.scan(new byte[0], callback);
		// Rethrows any failure the callback recorded during the scan, before anything is put or
		// removed.
		callback.throwCaughtException();

		if (!valuesToInsert.isEmpty()) {
			writeView.put(valuesToInsert);
		}
		// Example: the write view shows A and B, and the read view yields A (equal after
		// migration) and C; then only C is put and B is removed.
		if (!existingValues.isEmpty()) {
			writeView.remove(CollectionUtils.map(existingValues.keySet(), ByteArrayWrapper::getBytes));
		}
	}

	/**
	 * Replaces a serialized value {@code {uniformPath, region}} by the uniform
	 * path (UTF), the start and the end (ints) of the region.
	 */
	private static byte[] migrateValue(byte[] value) throws IOException {
		SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
		// Only the first root entity is read; its uniformPath and region fields hold int handles
		// into the entity pool, not the values themselves.
		SerializedObject root = (SerializedObject) entityPool.getRootEntities().get(0);
		int uniformPathHandle = (int) root.getFieldValue("uniformPath");
		String uniformPath = entityPool.getEntity(uniformPathHandle, SerializedStringObject.class).getValue();

		int regionHandle = (int) root.getFieldValue("region");
		SerializedObject region = entityPool.getEntity(regionHandle, SerializedObject.class);
		// In the region's first field set, index 0 holds the end and index 1 the start, so they
		// are read in that crossed order.
		int start = ((int) region.getFieldSet(0).getValue(1));
		int end = ((int) region.getFieldSet(0).getValue(0));

		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos)) {
			// Layout: writeUTF writes a two-byte length plus modified UTF-8, then start and end
			// follow as four-byte big-endian ints; path "a/b.cs" with start 10 and end 20 gives
			// 2+6+4+4 = 16 bytes.
			dos.writeUTF(uniformPath);
			dos.writeInt(start);
			dos.writeInt(end);
			dos.flush();
			return baos.toByteArray();
		}
	}
}
