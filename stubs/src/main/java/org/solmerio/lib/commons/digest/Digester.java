// Stand-in for the host engine's org.solmerio.lib.commons.digest.Digester (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.digest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

import com.google.common.io.BaseEncoding;

/** Creates MD5 digests. */
public class Digester {

	/** Returns a new MD5 message digest. */
	public static MessageDigest getMD5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 is required of every Java platform", e);
		}
	}

	/** Returns the MD5 digest of the data. */
	public static byte[] createBinaryMD5Digest(byte[] data) {
		return getMD5().digest(data);
	}

	/** Returns the MD5 digest of the data as lower case hex string. */
	public static String createMD5Digest(byte[] data) {
		return BaseEncoding.base16().lowerCase().encode(createBinaryMD5Digest(data));
	}

	/** Returns the MD5 digest of the texts (each followed by a line break) as lower case hex string. */
	public static String createMD5Digest(Collection<String> texts) {
		MessageDigest digest = getMD5();
		for (String text : texts) {
			digest.update((text + "\n").getBytes(StandardCharsets.UTF_8));
		}
		return BaseEncoding.base16().lowerCase().encode(digest.digest());
	}

	/** Returns the MD5 digest of the UTF-8 bytes of the text as lower case hex string. */
	public static String createMD5Digest(String text) {
		return createMD5Digest(text.getBytes(StandardCharsets.UTF_8));
	}
}
