// Stand-in for the host engine's com.melnevo.commons.utils.StringPool (not part of this program): only the members this program calls.
package com.melnevo.commons.utils;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

/** A global pool of strings, so that equal strings read from storage share one instance. */
public class StringPool {

	/** The pooled strings. */
	private static final Interner<String> POOL = Interners.newWeakInterner();

	/** Returns the pooled instance equal to the string (null for null). */
	public static String intern(String string) {
		if (string == null) {
			return null;
		}
		return POOL.intern(string);
	}
}
