// Stand-in for the host engine's org.solmerio.lib.commons.filesystem.ClassPathUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.filesystem;

import java.net.URL;

/** Helpers for the class path. */
public class ClassPathUtils {

	private ClassPathUtils() {
		// static helpers only
	}

	/** Returns the URL of the class file of the class (inside a jar: a {@code jar:} URL). */
	public static URL obtainClassFileURL(Class<?> type) {
		return type.getResource(type.getSimpleName() + ".class");
	}
}
