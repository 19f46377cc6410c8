/*
 * Holds the shared logic for strategies backed by the "metrics-dir" index. Subclasses supply the
 * directory index and the schema. This class combines them: it reads the entry stored for the path
 * without its trailing slash, and it fits that entry to the schema. Trends are read by snapping
 * the end commit to a real commit and then walking first-parent history back to the start
 * timestamp. Metric names are resolved to schema entries through their value position.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Base class for extracting metric information from the "metrics-dir" index. */
public abstract class IndexMetricRetrievalStrategyBase extends MetricRetrievalStrategyBase implements
		IMetricRetrievalStrategy {

	/** Logger for this class. */
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * This is the storage from which every project index is opened, both here and in the
	 * subclasses. The constructor sets it once.
	 */
	protected final SchemaAwareStorageSystem projectStorageSystem;

	/** Creates a new instance of this strategy. */
	protected IndexMetricRetrievalStrategyBase(SchemaAwareStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	public MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) throws StorageException {
		// The schema for a name lookup is always read at head without a branch, whatever context
		// the caller is in.
		return getMetricDirectorySchemaEntry(
				getMetricDirectorySchema(HistoryAccessOption.readHeadUnbranched()), metricName);
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem globalStorageSystem, User currentUser)
			throws StorageException {
		// The directory index is opened at the caller's option, but the schema is read at the
		// unbranched clone of that option. The key is the path without its trailing slash.
		return getDirectMetricDirectoryEntry(openMetricDirectoryIndex(uniformPath, historyAccessOption),
				getMetricDirectorySchema(historyAccessOption.cloneToUnbranchedAccessOption()), stripPath(uniformPath),
				historyAccessOption);
	}

	/**
	 * This method extracts the metric value trend
	 */
	protected List<TrendIndexBase.TrendEntry<Object[]>> extractTrend(MetricTrendIndex trendIndex, UniformPath uniformPath,
			CommitDescriptor start, CommitDescriptor end) throws StorageException {

		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		// The start timestamp is passed as the lower bound for the search, so the snapped end is
		// looked for only back to the start of the range.
		CommitDescriptor realEnd = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(end, start.getTimestamp())
				.orElse(end); // if no "real" commit was found, fall back to the given end commit

		// Trend values are looked up only at the commits on this first-parent chain, keyed by the
		// full path string.
		List<CommitDescriptor> relevantCommits = commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(realEnd,
				start.getTimestamp());
		return trendIndex.extractTrend(uniformPath.toString(), relevantCommits);
	}

	/**
	 * Retrieves the {@link MetricDirectorySchemaEntry} for the metric with the given name.
	 */
	protected static MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(MetricDirectorySchema metricSchema,
			String metricName) {
		int valuePosition = metricSchema.getValuePosition(metricName);
		// getValuePosition signals an unknown name with -1. That value is turned into null here
		// rather than passed on to getEntry.
		if (valuePosition == -1) {
			return null;
		}

		return metricSchema.getEntry(valuePosition);
	}

	/**
	 * Retrieves the {@link MetricDirectoryEntry} for the given path at the given history access option. Returns null
	 * if no history access option is given.
	 */
	private static MetricDirectoryEntry getDirectMetricDirectoryEntry(MetricDirectoryIndex index,
			MetricDirectorySchema schema, String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		if (historyAccessOption == null) {
			return null;
		}

		MetricDirectoryEntry entry = index.getValue(uniformPath);
		if (entry == null) {
			// A miss for the empty root path is not logged; a miss for any other path logs a
			// warning. Both cases return null.
			if (!StringUtils.isEmpty(uniformPath)) {
				LOGGER.warn("No entry metric directory entry found for: " + uniformPath);
			}
			return entry;
		}

		// The schema and the entry are passed to ResourceServiceUtils before the entry is
		// returned, so callers get the entry in the form that call leaves it.
		ResourceServiceUtils.adjustSchemaEntries(schema, entry);

		return entry;
	}
}
