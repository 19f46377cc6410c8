// Stand-in for the host engine's org.solmerio.engine.architecture.scope.ArchitectureDefinition (not part of this program): only the members this program calls.
package org.solmerio.engine.architecture.scope;

import org.solmerio.lib.commons.string.StringUtils;

/** Stand-in for the engine's ArchitectureDefinition. */
public class ArchitectureDefinition {

	/** The file extension of architecture files. */
	private static final String ARCHITECTURE_FILE_EXTENSION = ".architecture";

	/** Returns whether the uniform path is that of an architecture file. */
	public static boolean isArchitectureFile(String uniformPath) {
		return uniformPath.endsWith(ARCHITECTURE_FILE_EXTENSION);
	}

	/**
	 * Returns whether the path is that of the root component of an architecture, i.e. its last segment is an
	 * architecture file (a trailing separator is ignored).
	 */
	public static boolean isArchitectureRootComponent(String path) {
		return isArchitectureFile(StringUtils.stripSuffix(path, "/"));
	}
}
