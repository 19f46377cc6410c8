// Stand-in for the host engine's org.solmerio.engine.persistence.store.util.LZ4Utils (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.util;

import java.nio.ByteBuffer;

import net.jpountz.lz4.LZ4Factory;

import org.solmerio.engine.persistence.store.StorageException;

/** Compresses values with LZ4: the stored form is the length of the original (4 bytes) followed by the LZ4 block. */
public class LZ4Utils {

	/** The largest input LZ4 can compress. */
	private static final int MAX_INPUT_SIZE = 0x7E000000;

	/** Returns whether data of the size can be compressed. */
	public static boolean isCompressibleSize(long size) {
		return size <= MAX_INPUT_SIZE;
	}

	/** Compresses the data. */
	public static byte[] compress(byte[] data) {
		byte[] compressed = LZ4Factory.fastestInstance().fastCompressor().compress(data);
		return ByteBuffer.allocate(Integer.BYTES + compressed.length).putInt(data.length).put(compressed).array();
	}

	/** Decompresses data compressed by {@link #compress(byte[])}. */
	public static byte[] decompress(byte[] data) throws StorageException {
		try {
			int length = ByteBuffer.wrap(data).getInt();
			return LZ4Factory.fastestInstance().fastDecompressor().decompress(data, Integer.BYTES, length);
		} catch (RuntimeException e) {
			throw new StorageException("Invalid LZ4 data", e);
		}
	}
}
