package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for metric retrieval strategies, holding the storage systems and
 * the current user.
 */
public class MetricRetrievalStrategyBase {

	/**
	 * Storage system for the current project.
	 */
	protected final ProjectStorageSystem projectStorageSystem;

	/**
	 * The global storage system.
	 */
	protected final GlobalStorageSystem globalStorageSystem;

	/**
	 * The current user.
	 */
	protected final User currentUser;

	/** For strategies that keep their own storage system: storage systems and user stay unset. */
	protected MetricRetrievalStrategyBase() {
		this(null, null, null);
	}

	/**
	 * Trivial c'tor
	 */
	public MetricRetrievalStrategyBase(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem,
			User currentUser) {
		this.projectStorageSystem = projectStorageSystem;
		this.globalStorageSystem = globalStorageSystem;
		this.currentUser = currentUser;
	}

	private static final Logger LOGGER = LogManager.getLogger();

	/** Performs the default path preprocessing */
	protected static String stripPath(UniformPath uniformPath) {
		// Only the trailing "/" is removed, so "src/" and "src" map to the same key.
		return StringUtils.stripSuffix(uniformPath.toString(), "/");
	}

	/** Checks and error-logs if a list of uniformPath prefixes is null or empty. */
	protected static void ensureNotNullOrEmpty(List<String> uniformPathPrefixes) {
		// A null or empty list is a caller error; it is logged and then raised as an
		// AssertionError, which is not a checked exception.
		if (uniformPathPrefixes != null && !uniformPathPrefixes.isEmpty()) {
			return;
		}
		LOGGER.error("No uniform path prefixes to retrieve metric entries provided");
		throw new AssertionError("The list of uniform path prefixes to obtain metric entries must not be empty.");
	}

	/** Adds the rootEntry to the list of entries if available. */
	protected static void addRootEntry(List<MetricDirectoryEntry> entries, MetricDirectoryEntry rootEntry) {
		// A null root entry is ignored, so callers may pass the result of a lookup straight in.
		if (rootEntry == null) {
			return;
		}
		entries.add(rootEntry);
	}
}
