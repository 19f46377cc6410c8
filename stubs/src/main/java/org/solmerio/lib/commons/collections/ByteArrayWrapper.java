// Stand-in for the host engine's org.solmerio.lib.commons.collections.ByteArrayWrapper (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Arrays;

/** Wraps a byte array so that it can be used as key of maps and in sets: equal content means equal wrappers. */
public class ByteArrayWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The wrapped array. */
	private final byte[] bytes;

	/** Constructor. */
	public ByteArrayWrapper(byte[] bytes) {
		this.bytes = bytes;
	}

	/** Returns the wrapped array. */
	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ByteArrayWrapper && Arrays.equals(bytes, ((ByteArrayWrapper) other).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
