/*
 * Rewrites the values of a branched store into a new format, one commit at a time. migrate lists
 * the input's commit keys and orders them by revision. For each one it pairs a reading view of
 * that commit in the input with an inserting view in the output that has the same commit name and
 * parent. migrateAndCopyStoreForSingleCommit then converts each input value with migrateValue. It
 * writes only values that differ from what the output commit already holds and deletes output keys
 * the input lacks. Both stores are wrapped in CompressingStore first, and all commit views are
 * built on the wrapped stores.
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
 * In {@link EStorageSystemVersion#STORAGE_SYSTEM_V44} we changed the format of the dotnet mapping index.
 */
public class MigrateVersion44DotnetMappingIndex implements IBatchStorageMigrator {

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V44;
	}

	@Override
	public void migrate(IStore inputStore, IStore outputStore, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {

		// The wrapped stores replace the parameters, so the branching layer and every per-commit
		// view below read and write through CompressingStore.
		inputStore = new CompressingStore(inputStore);
		outputStore = new CompressingStore(outputStore);

		CommitLayeringBranchingLayer inputBranchingLayer = new CommitLayeringBranchingLayer(inputStore);
		List<byte[]> commitKeys = inputBranchingLayer.getCommitKeys();
		// Each commit key becomes a (branch name, revision) pair so it can be sorted by revision
		// and rebuilt into a commit name in the loop.
		List<Pair<String, Long>> parsedCommitKeys = CollectionUtils.map(commitKeys,
				BranchCommitInfoBasedBranchingLayerBase::parseCommitKey);

		// Sorts by revision alone, ascending, across all branches, so revisions 7, 3, 5 are
		// handled as 3, 5, 7; Collections.sort is stable, so pairs with equal revisions keep the
		// order that getCommitKeys returned.
		Collections.sort(parsedCommitKeys, Comparator.comparing(ImmutablePair::getSecond));

		for (Pair<String, Long> branchNameAndRevision : parsedCommitKeys) {
			byte[] commitName = BranchCommitInfoBasedBranchingLayerBase
					.createCommitName(branchNameAndRevision.getFirst(), branchNameAndRevision.getSecond());
			// The commit info is read only to get the parent commit name that the output commit
			// needs.
			BranchCommitInfo commitInfo = inputBranchingLayer.readCommit(commitName);
			BranchCommitReadingStore commitReadingStore = new BranchCommitReadingStore(inputStore,
					commitName);
			// The output commit gets the same name and parent as the input commit, so the copied
			// commits keep their parent links.
			BranchCommitInsertingStore commitInsertingStore = new BranchCommitInsertingStore(outputStore,
					commitName, commitInfo.getParentCommitName());
			migrateAndCopyStoreForSingleCommit(commitReadingStore, commitInsertingStore);
		}

	}

	/** Migrates a store that contains a single commit of a branch. */
	private static void migrateAndCopyStoreForSingleCommit(BranchCommitReadingStore inputBranchCommitStore,
			BranchCommitInsertingStore outputBranchCommitStore) throws StorageException {
		// Maps output keys to their current values. The input scan removes each key it visits, so
		// the keys left at the end exist only in the output. Keys are wrapped because raw byte
		// arrays used as HashMap keys compare by identity.
		Map<ByteArrayWrapper, byte[]> existingValues = new HashMap<>();

		// Load all existing values of the branch into memory so that we can
		// only update them.
		outputBranchCommitStore.scan(new byte[0], (key, value) -> {
			// Access is synchronized here and in the input callback so the map stays consistent
			// should scan invoke a callback from several threads.
			synchronized (existingValues) {
				existingValues.put(new ByteArrayWrapper(key), value);
			}
		});

		// Collects changed keys with their new values so they can be written in one put after the
		// scan.
		PairList<byte[], byte[]> valuesToUpdate = new PairList<>();

		// visit the entries in the input store and migrate them
		ExceptionHandlingKeyValueCallbackBase scanCallback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] oldValue) throws StorageException {
				try {
					byte[] existingValue;
					synchronized (existingValues) {
						// Removing the key marks it as seen in the input; a key that the output
						// does not hold yields null.
						existingValue = existingValues.remove(new ByteArrayWrapper(key));
					}
					byte[] newValue = migrateValue(oldValue);

					// Arrays.equals(null, newValue) is false, so a key new to the output is always
					// written, while a value equal to the stored one is skipped.
					if (!Arrays.equals(existingValue, newValue)) {
						synchronized (valuesToUpdate) {
							valuesToUpdate.add(key, newValue);
						}
					}
				} catch (IOException e) {
					// IOException from migrateValue, such as a uniform path longer than writeUTF's
					// 65535-byte limit, is wrapped because the callback may only throw
					// StorageException.
					throw new StorageException(e);
				}

			}
		};

		inputBranchCommitStore.scan(new byte[0], scanCallback);
		// Runs before any write, so if it throws, the output commit is left as it was.
		scanCallback.throwCaughtException();

		// update output with only the changed values.
		if (!valuesToUpdate.isEmpty()) {
			// Skipped when nothing changed, so an unchanged commit causes no put.
			outputBranchCommitStore.put(valuesToUpdate);
		}

		// Anything that was in the output index but not in the input index must be removed.
		if (!existingValues.isEmpty()) {
			// Keys still in the map were never visited by the input scan; they are all deleted in
			// one call.
			outputBranchCommitStore
					.remove(CollectionUtils.map(existingValues.keySet(), ByteArrayWrapper::getBytes));
		}
	}

	/** Migrates one serialized value into the new format of uniform path followed by the two region offsets. */
	private static byte[] migrateValue(byte[] value) throws IOException {
		// The first root entity is treated as the mapping object; its uniformPath and region
		// fields hold integer handles that are resolved through the pool.
		SerializedEntityPool entityPool = SerializedEntityParser.parse(value);

		SerializedObject root = (SerializedObject) entityPool.getRootEntities().get(0);
		int uniformPathHandle = (int) root.getFieldValue("uniformPath");
		String uniformPath = entityPool.getEntity(uniformPathHandle, SerializedStringObject.class).getValue();

		int regionHandle = (int) root.getFieldValue("region");
		SerializedObject region = entityPool.getEntity(regionHandle, SerializedObject.class);

		// The region's first field set holds the end at index 0 and the start at index 1; the
		// output writes them in the order start, end.
		int start = (int) region.getFieldSet(0).getValue(1);
		int end = (int) region.getFieldSet(0).getValue(0);

		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos)) {
			// The layout is writeUTF's two-byte length plus the modified UTF-8 bytes, then start
			// and end as four-byte big-endian ints; a uniformPath of "a/b.cs" gives 2 + 6 + 4 + 4
			// = 16 bytes.
			dos.writeUTF(uniformPath);
			dos.writeInt(start);
			dos.writeInt(end);
			// Flushes before the buffer is read so that every written byte is included.
			dos.flush();
			return baos.toByteArray();
		}
	}
}
