// Stand-in for the host engine's org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource.metrics.architecture;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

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

	/** The path of the container holding all architectures. */
	private static final String ARCHITECTURES_ROOT = "-architectures-";

	/** Returns whether the path is that of the container holding all architectures. */
	public static boolean isArchitectureRootPath(String uniformPath) {
		return StringUtils.stripSuffix(uniformPath, "/").equals(ARCHITECTURES_ROOT);
	}

	/** Returns the uniform paths of the files mapped to the architecture element or below it. */
	public static Set<String> getLeafPaths(MetricsToArchitectureMetricsMappingIndex mappingIndex, String uniformPath)
			throws StorageException {
		return new HashSet<>(getRecursivePathMappings(mappingIndex, uniformPath).keySet());
	}

	/**
	 * Returns for each file mapped to the architecture element or below it the architecture element path of the file.
	 */
	public static Map<String, String> getRecursivePathMappings(MetricsToArchitectureMetricsMappingIndex mappingIndex,
			String uniformPath) throws StorageException {
		String path = StringUtils.stripSuffix(uniformPath, "/");
		Map<String, String> result = new HashMap<>();
		String exact = mappingIndex.getValue(path);
		if (exact != null) {
			result.put(exact, path);
		}
		PairList<String, String> entries = mappingIndex.getEntriesStartingWith(path + "/");
		for (int i = 0; i < entries.size(); i++) {
			result.put(entries.getSecond(i), entries.getFirst(i));
		}
		return result;
	}
}
