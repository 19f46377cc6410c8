package com.melnevo.index.backup;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.bouncycastle.util.Arrays;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Allows to temporarily store files in chunks within the temporary files index.
 */
@Index(name = "temp-files")
public class TemporaryFileIndex extends IndexBase implements IGlobalIndex {

	private static final int CHUNK_SIZE_BYTES = 1024 * 1024;

	private static final String TEMPORARY_FILE_NAME_LOCK = "temp-file-lock";

	/** Creates an {@link TemporaryFileIndex} that uses the given {@link IStore}. */
	public TemporaryFileIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns an outputstream that will automatically save the volume in an object when at least
	 * {@link #CHUNK_SIZE_BYTES} bytes have been written as well as upon {@link OutputStream#flush()}.
	 */
	public OutputStream writeFile(String name) {
		return new TemporaryFileIndexOutputStream(name);
	}

	/** Returns an inputstream that will automatically load the volume in chunks of {@link #CHUNK_SIZE_BYTES} bytes. */
	public InputStream readFile(String name) {
		return new TemporaryFileIndexInputStream(name);
	}

	/** Returns descriptors of all files currently stored in the temporary file index, sized by their chunk count. */
	public List<TemporaryFileDescriptor> listFiles() throws StorageException {
		Map<String, Long> sizes = new ConcurrentHashMap<>();
		store.scanKeys("", (key, value) -> {
			// Every key is the file name bytes followed by a 4-byte chunk index, so cutting off 4
			// bytes recovers the name.
			int keyLengthWithoutChunkIndex = key.length - 4;
			String fileName = StringUtils.bytesToString(key, 0, keyLengthWithoutChunkIndex);
			// The size counts chunks, each at most 1 MiB. For example, 3 chunks give an estimate
			// of 3 MB, even when the last chunk is partly empty.
			sizes.merge(fileName, 1L, Long::sum);
		});
		return sizes.entrySet().stream()
				.map(entry -> new TemporaryFileDescriptor(entry.getKey(), entry.getValue()))
				.collect(Collectors.toList());
	}

	/** Checks whether a file is present in the temporary file index */
	public boolean fileExists(String name) throws StorageException {
		// A file exists exactly when chunk 0 exists; a reserved but empty file also counts.
		return store.get(makeChunkKey(name, 0)) != null;
	}

	/** Returns a unique file name that is not currently in use. */
	public String getTemporaryFileName() throws StorageException {
		// The lock makes the existence check and the reservation atomic against other callers of
		// this method on the same store.
		Lock lock = store.obtainLock(TEMPORARY_FILE_NAME_LOCK);
		lock.lock();
		try {
			while (true) {
				String name = UUID.randomUUID().toString();
				if (!fileExists(name)) {
					// reserve the file by creating it empty. Otherwise, another call to this function that
					// happens after we have released the lock could return the same name.
					store.put(makeChunkKey(name, 0), new byte[0]);
					return name;
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/** Deletes all chunks of the specified file. */
	public void deleteFile(String name) throws StorageException {
		byte[] prefix = StringUtils.stringToBytes(name);
		List<byte[]> keys = CollectionUtils.filter(
				StorageUtils.listKeysStartingWith(prefix, store),
				// only chunks of exactly this file, not of files whose names start with this name
				key -> key.length == prefix.length + 4);
		// The key length must be exactly the name plus 4 bytes, so that deleting "a" does not
		// remove the chunks of "ab".
		store.remove(keys);
	}

	private static byte[] makeChunkKey(String name, int index) {
		return ByteArrayUtils.concat(
				StringUtils.stringToBytes(name),
				ByteArrayUtils.intToByteArray(index));
	}

	private final class TemporaryFileIndexOutputStream extends OutputStream {

		private final String name;

		private int chunk = 0;

		private byte[] data = new byte[CHUNK_SIZE_BYTES];

		private int dataIndex = 0;

		private TemporaryFileIndexOutputStream(String name) {
			this.name = name;
		}

		@Override
		public void write(int b) throws IOException {
			data[dataIndex] = (byte) b;
			dataIndex++;
			// store each chunk as soon as it is full
			if (dataIndex == CHUNK_SIZE_BYTES) {
				flush();
			}
		}

		@Override
		public void flush() throws IOException {
			byte[] value = data;
			// The buffer is trimmed only when it is partial, so a flush in the middle of a chunk
			// overwrites the same chunk key on the next flush.
			if (dataIndex < data.length) {
				// trim to actual content
				value = Arrays.copyOf(data, dataIndex);
			}
			try {
				store.put(makeChunkKey(name, chunk), value);
			} catch (StorageException e) {
				throw new IOException(e);
			}

			// The chunk index moves forward only when the chunk is full, so repeated flushes of a
			// partial chunk keep rewriting one key.
			if (dataIndex == data.length) {
				// reset to a new chunk
				dataIndex = 0;
				chunk++;
			}
		}

		@Override
		public void close() throws IOException {
			flush();
		}
	}

	private final class TemporaryFileIndexInputStream extends InputStream {

		private final String name;

		private int chunk = 0;

		private int dataIndex = 0;

		private byte[] data;

		private TemporaryFileIndexInputStream(String name) {
			this.name = name;
		}

		@Override
		public int read() throws IOException {
			if (data == null) {
				try {
					data = store.get(makeChunkKey(name, chunk));
				} catch (StorageException e) {
					throw new IOException(e);
				}
			}
			if (data == null) {
				return -1;
			}

			// A full chunk is exactly CHUNK_SIZE_BYTES, so reaching that size means more data may
			// follow in the next chunk.
			if (dataIndex >= CHUNK_SIZE_BYTES) {
				// reset to a new chunk
				chunk++;
				dataIndex = 0;

				try {
					data = store.get(makeChunkKey(name, chunk));
				} catch (StorageException e) {
					throw new IOException(e);
				}

				// An empty next chunk marks end of file; this happens when the data ends exactly
				// on a chunk boundary and a later flush stored an empty chunk.
				if (data == null || data.length == 0) {
					return -1;
				}
			}

			// A shorter chunk is the last one, so running past its length is end of file.
			if (dataIndex >= data.length) {
				return -1;
			}
			return data[dataIndex++] & 0xff; // & 0xff to avoid sign extension
		}
	}

	public record TemporaryFileDescriptor(@JsonProperty("fileName") String fileName,
										  @JsonProperty("estimatedSizeInMB") long estimatedSizeInMB) {
	}
}
