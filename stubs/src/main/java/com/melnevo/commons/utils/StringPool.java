// Stand-in for the host engine's com.melnevo.commons.utils.StringPool (not part of this program): only the members this program calls.
package com.melnevo.commons.utils;

/** Stand-in for the engine's StringPool. */
public class StringPool {
}
