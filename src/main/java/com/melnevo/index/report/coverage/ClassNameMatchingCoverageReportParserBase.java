package com.melnevo.index.report.coverage;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for coverage parsers that work with class names and need to use the type index
 * to resolve paths.
 */
public abstract class ClassNameMatchingCoverageReportParserBase extends CoverageReportParserBase {

	/**
	 * Keys for log rate limiting: repeated warnings of the same kind drop to DEBUG after the limit
	 * is reached.
	 */
	private static final String FILE_AND_TYPE_NOT_FOUND_MARKER = "file-and-type-not-found";
	private static final String MULTIPLE_MATCHING_UNIFORM_PATHS_MARKER = "multiple-matching-uniform-paths";

	private ListMap<String, String> typeFileLookupMap;

	@Override
	protected CoverageInfoRetriever createCoverageInfoRetriever() {
		// The retriever is created with the flag set to true, unlike the default no-argument
		// retriever in the base class.
		return new CoverageInfoRetriever(true);
	}

	/**
	 * Uses an index of class names to a collection of uniform paths to search existing elements in Melnevo. If
	 * there are multiple matches in Melnevo that could match the class, the matches are sorted by the length of
	 * their uniform paths and the first one is chosen. If no type matches, the path is resolved as a uniform path.
	 */
	@Override
	protected Optional<String> resolvePath(String fullQualifiedClassName) throws StorageException {
		// Resolves without a plausibility check, which is passed as null.
		return resolvePath(fullQualifiedClassName, null);
	}

	@Override
	protected Optional<String> resolvePath(String fullQualifiedClassName,
			PathMatchingPlausibilityCheck plausibilityCheck) throws StorageException {

		// The type-to-file lookup is loaded once, on first use, and kept for the life of this
		// parser, so it requires typeIndex to be set by then.
		if (typeFileLookupMap == null) {
			CCSMAssert.isNotNull(typeIndex);

			typeFileLookupMap = typeIndex.getTypeFileLookupMap();
		}

		List<String> uniformPaths = typeFileLookupMap.getCollection(fullQualifiedClassName);
		// A class name found in the type index takes precedence over ordinary path resolution.
		if (!CollectionUtils.isNullOrEmpty(uniformPaths)) {
			// Sorts the matches in place by path length, so after this call index 0 holds the
			// shortest uniform path.
			checkForMultipleMatchingPaths(fullQualifiedClassName, uniformPaths);
			// For now, we simply take the most fitting match.
			return Optional.of(uniformPaths.get(0));
		}

		// No file contains the type, which might mean a) we are currently parsing a Java file instead of a class
		// file (complicated if inner class) or b) there is no file in Melnevo that contains the given type.
		Optional<String> result = super.resolvePath(fullQualifiedClassName, plausibilityCheck);
		// Logged only after both the type lookup and path resolution have failed.
		if (result.isEmpty()) {
			LOGGER.atLevel(loggingRateLimiting.applyLimit(FILE_AND_TYPE_NOT_FOUND_MARKER, Level.WARN,
					Level.DEBUG, () -> LOGGER
							.warn("Reduced similar log messages. Turn on debug logging to see all.")))
					.log("Could neither find a file that contains a type called {}, nor a file with a uniform path " +
									"matching {}",
							fullQualifiedClassName, fullQualifiedClassName);
		}
		return result;
	}

	private void checkForMultipleMatchingPaths(String path, List<String> possiblePaths) {
		if (possiblePaths.size() > 1) {
			// Sorting reorders the list held by typeFileLookupMap itself, so later lookups see it
			// already sorted.
			possiblePaths.sort(Comparator.comparing(String::length));
			// Only reached with at least two paths, so subList(0, 2) is always in range; any
			// further matches are shown as "...".
			String message = "Multiple matching uniform paths for: " + path + " (choosing first):\n" +
					StringUtils.concat(possiblePaths.subList(0, 2), "\n");
			if (possiblePaths.size() > 2) {
				message += "\n...";
			}
			LOGGER.atLevel(loggingRateLimiting.applyLimit(MULTIPLE_MATCHING_UNIFORM_PATHS_MARKER, Level.WARN,
					Level.DEBUG, () -> LOGGER
							.warn("Reduced similar log messages. Turn on debug logging to see all."))).log(message);
		}
	}
}
