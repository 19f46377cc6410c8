// Stand-in for the host engine's org.solmerio.engine.core.util.NativeLibUtil (not part of this program): only the members this program calls.
package org.solmerio.engine.core.util;

/** Handles the native libraries and tools shipped with the program. */
public class NativeLibUtil {

	/** The version of the program, part of the directories natives are extracted to; {@code null} until set. */
	private static volatile String melnevoVersion;

	/** Sets the version of the program, before any native library is extracted. */
	public static void initializeMelnevoVersion(String version) {
		melnevoVersion = version;
	}
}
