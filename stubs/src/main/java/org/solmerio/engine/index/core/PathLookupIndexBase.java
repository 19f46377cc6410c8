// Stand-in for the host engine's org.solmerio.engine.index.core.PathLookupIndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.RateLimiting;
import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of indexes of the uniform paths of a project (stored as keys), used to find the uniform path that best
 * matches a path from an outside source (e.g. an absolute path in a report): the stored path sharing the most trailing
 * segments with it, if that one is unique.
 */
public abstract class PathLookupIndexBase extends IndexBase implements IProjectIndex {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Creates the index on the store. */
	protected PathLookupIndexBase(IStore store) {
		super(store);
	}

	/** Stores the uniform paths. */
	public void addPaths(List<String> uniformPaths) throws StorageException {
		for (String uniformPath : uniformPaths) {
			store.putWithString(uniformPath, new byte[0]);
		}
	}

	/** Removes the uniform paths. */
	public void removePaths(List<String> uniformPaths) throws StorageException {
		store.removeWithStrings(uniformPaths);
	}

	/** Returns a lookup over the paths stored now, which reports no paths it cannot find. */
	public IMatchingPathsLookup createPreloadedLookup() throws StorageException {
		return createPreloadedLookup(false);
	}

	/** Returns a lookup over the paths stored now; if requested, paths it cannot find are reported. */
	public IMatchingPathsLookup createPreloadedLookup(boolean warnIfNotFound) throws StorageException {
		List<String[]> paths = new ArrayList<>();
		store.scanKeys(new byte[0], (key, value) -> paths.add(StringUtils.bytesToString(key).split("/")));
		return path -> {
			Optional<String> result = lookup(paths, path);
			if (result.isEmpty() && warnIfNotFound) {
				warnNotFound(path);
			}
			return result;
		};
	}

	/**
	 * Returns a lookup over the paths stored now that reports the paths it cannot find, reducing repeated reports
	 * with the rate limiting.
	 */
	public IMatchingPathsLookup createLoggingPreloadedLookup(RateLimiting rateLimiting) throws StorageException {
		IMatchingPathsLookup lookup = createPreloadedLookup(false);
		return path -> {
			Optional<String> result = lookup.lookupBestPath(path);
			if (result.isEmpty()) {
				Level level = rateLimiting.applyLimit("path-not-found", Level.WARN, Level.DEBUG,
						() -> LOGGER.warn("Reduced similar log messages. Turn on debug logging to see all."));
				LOGGER.log(level, "Could not find a uniform path for " + path);
			}
			return result;
		};
	}

	/** Reports a path that could not be found. */
	protected void warnNotFound(String path) {
		LOGGER.warn("Could not find a uniform path for " + path);
	}

	/** Returns the unique stored path with the most trailing segments in common with the path (at least one). */
	private static Optional<String> lookup(List<String[]> storedPaths, String path) {
		String[] segments = Arrays.stream(path.replace('\\', '/').split("/")).filter(segment -> !segment.isEmpty())
				.toArray(String[]::new);
		String[] best = null;
		int bestCount = 0;
		boolean unique = false;
		for (String[] storedPath : storedPaths) {
			int count = 0;
			while (count < storedPath.length && count < segments.length && storedPath[storedPath.length - 1 - count]
					.equals(segments[segments.length - 1 - count])) {
				count++;
			}
			if (count > bestCount) {
				best = storedPath;
				bestCount = count;
				unique = true;
			} else if (count == bestCount && count > 0) {
				unique = false;
			}
		}
		if (best == null || !unique) {
			return Optional.empty();
		}
		return Optional.of(String.join("/", best));
	}
}
