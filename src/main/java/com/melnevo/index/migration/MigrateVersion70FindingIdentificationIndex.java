/*
 * Regroups a store whose keys end in a 16-byte finding id: each key from the scan is split into
 * the leading part and the trailing id, ids are collected per leading part, and each leading part
 * is written to the output store once with its ids joined as the value. For example, keys P+id1
 * and P+id2 become one entry P whose value is 32 bytes long.
 */
package com.melnevo.index.migration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.string.StringUtils;

public class MigrateVersion70FindingIdentificationIndex implements IBatchStorageMigrator {

	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		SetMap<ByteArrayWrapper, ByteArrayWrapper> newKeyValues = new SetMap<>();
		// The last 16 bytes of each key are the finding id, the rest becomes the new key
		input.scanKeys(StringUtils.stringToBytes(""), (key, value) -> {
			// A key shorter than 16 bytes makes the copies below throw, so every scanned key must
			// hold at least the id.
			byte[] id = new byte[16];
			System.arraycopy(key, (key.length - 16), id, 0, 16);
			byte[] newKey = new byte[key.length - 16];
			System.arraycopy(key, 0, newKey, 0, (key.length - 16));
			// The set map groups ids by their new key, and an id already present in a key's set is
			// not added a second time.
			newKeyValues.add(new ByteArrayWrapper(newKey), new ByteArrayWrapper(id));
		});
		PairList<byte[], byte[]> newData = new PairList<byte[], byte[]>();
		for (Map.Entry<ByteArrayWrapper, Set<ByteArrayWrapper>> entry : newKeyValues) {
			newData.add(entry.getKey()
					.getBytes(), serializeFindingIds(entry));
		}
		// All regrouped entries are written in one put call, only after the scan has visited every
		// key.
		output.put(newData);
	}

	protected byte@NonNull [] serializeFindingIds(Map.Entry<ByteArrayWrapper, Set<ByteArrayWrapper>> entry) throws StorageException {

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			for (ByteArrayWrapper id : entry.getValue()) {
				// Each id is 16 bytes, so the value is 16 times the number of ids long and needs
				// no separator between them.
				output.write(id.getBytes());
			}
		} catch (IOException e) {
			throw new StorageException("Error serializing finding ids: " + e.getMessage(), e);
		}

		return output.toByteArray();
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V70;
	}

}
