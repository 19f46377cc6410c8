// Stand-in for the host engine's org.solmerio.lib.commons.io.ByteArrayUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.io;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

/** Utility methods for byte arrays. */
public final class ByteArrayUtils {

	private ByteArrayUtils() {
		// static utility
	}

	/** Returns the 8 bytes of the value, most significant first. */
	public static byte[] longToByteArray(long value) {
		return Longs.toByteArray(value);
	}

	/** Reads a value written by {@link #longToByteArray(long)}. */
	public static long byteArrayToLong(byte[] bytes) {
		return Longs.fromByteArray(bytes);
	}

	/** Returns the 4 bytes of the value, most significant first. */
	public static byte[] intToByteArray(int value) {
		return Ints.toByteArray(value);
	}

	/** Reads a value written by {@link #intToByteArray(int)}. */
	public static int byteArrayToInt(byte[] bytes) {
		return Ints.fromByteArray(bytes);
	}

	/** Writes the 4 bytes of the value into the array at the offset, most significant first. */
	public static void putIntIntoByteArray(byte[] array, int offset, int value) {
		System.arraycopy(Ints.toByteArray(value), 0, array, offset, Integer.BYTES);
	}

	/** Reads the 4 bytes at the offset written by {@link #putIntIntoByteArray(byte[], int, int)}. */
	public static int getIntFromByteArray(byte[] array, int offset) {
		return Ints.fromBytes(array[offset], array[offset + 1], array[offset + 2], array[offset + 3]);
	}

	/** Returns the concatenation of the arrays. */
	public static byte[] concat(byte[]... arrays) {
		return Bytes.concat(arrays);
	}

	/** Returns whether the data starts with the prefix. */
	public static boolean isPrefix(byte[] prefix, byte[] data) {
		return data.length >= prefix.length && Arrays.equals(prefix, 0, prefix.length, data, 0, prefix.length);
	}

	/**
	 * Splits the data at the occurrences of the separator into at most {@code limit} parts (the last part holds the
	 * rest); a limit of 0 or less splits at all occurrences.
	 */
	public static List<byte[]> split(byte[] data, byte[] separator, int limit) {
		List<byte[]> parts = new ArrayList<>();
		int start = 0;
		int index = Bytes.indexOf(data, separator);
		while (index >= 0 && (limit <= 0 || parts.size() < limit - 1)) {
			parts.add(Arrays.copyOfRange(data, start, start + index));
			start += index + separator.length;
			index = Bytes.indexOf(Arrays.copyOfRange(data, start, data.length), separator);
		}
		parts.add(Arrays.copyOfRange(data, start, data.length));
		return parts;
	}
}
