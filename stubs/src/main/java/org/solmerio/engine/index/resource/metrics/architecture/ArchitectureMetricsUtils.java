// Stand-in for the host engine's org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource.metrics.architecture;

/** Static helpers for the metrics of architectures. */
public class ArchitectureMetricsUtils {

	/** The file extension of architecture definitions. */
	private static final String ARCHITECTURE_FILE_EXTENSION = ".architecture";

	/** Returns whether the path is that of an architecture definition file. */
	public static boolean isArchitectureDefinitionFile(String uniformPath) {
		return uniformPath.endsWith(ARCHITECTURE_FILE_EXTENSION);
	}

	/**
	 * Returns whether the path is that of an architecture artifact: an architecture definition file or a component
	 * within one (a path below the file's path).
	 */
	public static boolean isArchitectureArtifactPath(String uniformPath) {
		return isArchitectureDefinitionFile(uniformPath) || uniformPath.contains(ARCHITECTURE_FILE_EXTENSION + "/");
	}
}
