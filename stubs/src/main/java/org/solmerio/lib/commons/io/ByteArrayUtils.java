// Stand-in for the host engine's org.solmerio.lib.commons.io.ByteArrayUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.io;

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
}
