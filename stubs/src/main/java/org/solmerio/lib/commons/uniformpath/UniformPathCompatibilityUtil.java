// Stand-in for the host engine's org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.uniformpath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Converts between uniform paths in string form and {@link UniformPath}s. */
public final class UniformPathCompatibilityUtil {

	private UniformPathCompatibilityUtil() {
		// static utility
	}

	/** Converts the string form of a uniform path (a trailing '/' is dropped). */
	public static UniformPath convert(String uniformPath) {
		String path = uniformPath;
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return new UniformPath(path);
	}

	/** Converts each of the uniform paths in string form. */
	public static List<UniformPath> convertCollection(Collection<String> uniformPaths) {
		List<UniformPath> result = new ArrayList<>(uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			result.add(convert(uniformPath));
		}
		return result;
	}
}
