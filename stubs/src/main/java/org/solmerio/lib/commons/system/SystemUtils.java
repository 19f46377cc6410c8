// Stand-in for the host engine's org.solmerio.lib.commons.system.SystemUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.system;

import java.util.Locale;

/** Static helpers for the operating system. */
public class SystemUtils {

	/** Returns whether the program runs on Windows. */
	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
	}
}
