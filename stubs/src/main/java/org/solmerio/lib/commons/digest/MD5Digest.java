// Stand-in for the host engine's org.solmerio.lib.commons.digest.MD5Digest (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.digest;

import java.io.Serializable;
import java.util.Arrays;

import com.google.common.io.BaseEncoding;

/** An MD5 digest as value object. */
public class MD5Digest implements Serializable, Comparable<MD5Digest> {

	private static final long serialVersionUID = 1L;

	/** The digest bytes. */
	private final byte[] digest;

	/** Creates the value of the digest bytes. */
	public MD5Digest(byte[] digest) {
		this.digest = digest.clone();
	}

	/** Creates the value of the digest that the MD5 message digest computes (which resets it). */
	public MD5Digest(java.security.MessageDigest messageDigest) {
		this(messageDigest.digest());
	}

	/** Returns a copy of the digest bytes. */
	public byte[] getBytes() {
		return digest.clone();
	}

	@Override
	public int compareTo(MD5Digest other) {
		return Arrays.compareUnsigned(digest, other.digest);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MD5Digest && Arrays.equals(digest, ((MD5Digest) other).digest);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(digest);
	}

	/** Returns the digest as lower case hex string. */
	@Override
	public String toString() {
		return BaseEncoding.base16().lowerCase().encode(digest);
	}
}
