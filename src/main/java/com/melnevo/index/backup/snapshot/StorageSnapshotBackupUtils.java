/*
 * Serializes the stores reported by the storage system's snapshot capability into one
 * gzip-compressed backup stream, and restores such a stream into an index layer. Writing emits the
 * current storage version name, then lets the capability push data through a consumer that frames
 * each store as a marker, its partition and store names, and length-prefixed key-value pairs
 * closed by -1. A final -1 ends the stream. Reading checks the version, then loops over store
 * markers until that final -1, replaying each store's pairs into the opened store in batches.
 */
package com.melnevo.index.backup.snapshot;

import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.IBackupTarget;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class StorageSnapshotBackupUtils {

	/**
	 * Written where a key length or a store marker would otherwise appear; array lengths are never
	 * negative, so -1 cannot be mistaken for a key size.
	 */
	private static final int STORE_DATA_END = -1;
	/**
	 * Written before each store; on reading, any marker other than this or the terminator aborts
	 * the import.
	 */
	private static final int NEXT_STORE_MARKER_VALUE = 42;
	/**
	 * Shared by every readInt call, which decodes it right after filling it.
	 */
	private static final byte[] INT_READ_BUFFER = new byte[4];
	/**
	 * Number of buffered pairs that triggers a put during import.
	 */
	private static final int WRITE_BATCH_SIZE = 1000;

	/** Writes a storage snapshot backup to the given URI. */
	public static IBackupTarget writeSnapshotBackup(String targetUriString, IndexLayer indexLayer)
			throws StorageException {
		ExternalCredentialsIndex externalCredentialsIndex = indexLayer
				.openGlobalIndex(ExternalCredentialsIndex.class);
		ISnapshotBackupCapability snapshotBackupCapability = indexLayer.getRawStorageSystemProvider()
				.getCapability(ISnapshotBackupCapability.class)
				.orElseThrow(() -> new AssertionError("Storage system does not support snapshot backups!"));

		IBackupTarget target = BackupTargetFactory.getWriteTarget(targetUriString, externalCredentialsIndex, null);
		// Leaving this block closes the gzip stream, which writes its trailer and closes the
		// target stream before completeBackup runs.
		try (OutputStream outputStream = new GZIPOutputStream(target.getOutputStream())) {
			// The reader compares this name with its own current version and refuses a backup that
			// differs.
			writeString(EStorageSystemVersion.CURRENT_VERSION.name(), outputStream);
			// The reader expects each store as one startStore call, its writeKeyValue calls, then
			// one endStore call.
			snapshotBackupCapability.createSnapshotBackup(initSnapshotConsumer(outputStream));
			writeInt(STORE_DATA_END, outputStream);
		} catch (IOException e) {
			throw new StorageException("Failed to write snapshot backup: " + e.getMessage(), e);
		}
		try {
			target.completeBackup();
		} catch (IOException e) {
			throw new StorageException("Failed to complete snapshot backup: " + e.getMessage(), e);
		}
		return target;
	}

	private static ISnapshotBackupCapability.ISnapshotConsumer initSnapshotConsumer(OutputStream outputStream) {
		return new ISnapshotBackupCapability.ISnapshotConsumer() {

			@Override
			public void writeKeyValue(byte[] key, byte[] value) throws IOException {
				// Pairs carry no marker between them, so the reader tells a key from the end of
				// the store only by the length value it reads first.
				writeByteArray(key, outputStream);
				writeByteArray(value, outputStream);
			}

			@Override
			public void startStore(String partitionName, String storeName) throws IOException {
				writeInt(NEXT_STORE_MARKER_VALUE, outputStream);
				writeString(partitionName, outputStream);
				writeString(storeName, outputStream);
			}

			@Override
			public void endStore() throws IOException {
				writeInt(STORE_DATA_END, outputStream);
			}
		};
	}

	private static void writeString(String string, OutputStream outputStream) throws IOException {
		writeByteArray(StringUtils.stringToBytes(string), outputStream);
	}

	private static void writeByteArray(byte[] array, OutputStream outputStream)
			throws IOException {
		// The length prefix lets readArray allocate exactly the needed bytes; an empty array
		// writes a length of 0 and no data.
		writeInt(array.length, outputStream);
		outputStream.write(array);
	}

	private static void writeInt(int value, OutputStream outputStream)
			throws IOException {
		outputStream.write(ByteArrayUtils.intToByteArray(value));
	}

	/** Reads a storage snapshot backup from the given URI. */
	public static void readSnapshotBackup(String sourceUriString, IndexLayer indexLayer) throws StorageException, IOException {
		// Unlike writing, no credentials index is passed to the read target.
		IBackupTarget target = BackupTargetFactory.getReadTarget(sourceUriString, null, null);

		try (InputStream inputStream = new GZIPInputStream(target.getInputStream())) {
			String version = readString(inputStream);
			if (!EStorageSystemVersion.CURRENT_VERSION.name().equals(version)) {
				throw new IOException("Version mismatch. Expected storage version of " +
						EStorageSystemVersion.CURRENT_VERSION + " but backup file provides " + version);
			}

			// Example: a backup with two stores reads 42, the first store, 42, the second store,
			// then -1, which ends the loop.
			int nextStoreMarker = readInt(inputStream);
			while (nextStoreMarker != STORE_DATA_END) {
				if (nextStoreMarker != NEXT_STORE_MARKER_VALUE) {
					throw new IOException("Expected marker for next store but received " + nextStoreMarker);
				}
				// importStore consumes the store through its own -1 terminator, so the next int
				// read here is a marker.
				importStore(indexLayer, inputStream);

				nextStoreMarker = readInt(inputStream);
			}
		}
	}

	private static void importStore(IndexLayer indexLayer, InputStream inputStream)
			throws EOFException, IOException, StorageException {
		String partition = readString(inputStream);
		String storeName = readString(inputStream);

		IStore store = indexLayer.getRawStorageSystemProvider().openStorageSystem(partition)
				.openStore(storeName);
		PairList<byte[], byte[]> writeBuffer = new PairList<>();

		int size = readInt(inputStream);
		// A key length of -1 ends the store; any other value is read as a key of that size,
		// followed by a length-prefixed value.
		while (size != STORE_DATA_END) {
			byte[] key = readArray(size, inputStream);
			byte[] value = readArray(readInt(inputStream), inputStream);
			writeBuffer.add(key, value);

			size = readInt(inputStream);
			// Example: 2500 pairs trigger puts after the 1000th and 2000th pair, leaving 500 for
			// the final put below.
			if (writeBuffer.size() >= WRITE_BATCH_SIZE) {
				store.put(writeBuffer);
				writeBuffer.clear();
			}
		}
		if (!writeBuffer.isEmpty()) {
			store.put(writeBuffer);
		}
	}

	private static String readString(InputStream inputStream) throws EOFException, IOException {
		int count = readInt(inputStream);
		// Only positive lengths are accepted, so an empty version, partition or store name fails
		// the import.
		if (count <= 0) {
			throw new IOException("Unexpected string size of " + count);
		}
		byte[] data = readArray(count, inputStream);
		return StringUtils.bytesToString(data);
	}

	private static int readInt(InputStream inputStream) throws IOException, EOFException {
		FileSystemUtils.safeRead(inputStream, INT_READ_BUFFER);
		return ByteArrayUtils.byteArrayToInt(INT_READ_BUFFER);
	}

	private static byte[] readArray(int count, InputStream inputStream) throws EOFException, IOException {
		byte[] data = new byte[count];
		FileSystemUtils.safeRead(inputStream, data);
		return data;
	}
}
