package org.solmerio.engine.service.resource;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.tests.TestExecutionIndexes;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Stateless static helpers; the class is abstract only so that it is never instantiated.
 */
public abstract class ResourceServiceUtils {

	/**
	 * Returns the MetricDirectorySchema for all resources in the project. This contains all
	 * the metric names for all metric directories. The metric retrieval strategy for the
	 * supplied resource is used.
	 */
	public static MetricDirectorySchema getMetricDirectorySchema(String pathString,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(pathString);
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory
				.getStrategy(uniformPath, projectStorageSystem);
		// The schema is always read from the unbranched head, whatever revision the caller is
		// otherwise working on.
		return metricRetrievalStrategy.getMetricDirectorySchema(HistoryAccessOption.readHeadUnbranched());
	}

	/**
	 * Open a MetricDirectory index. The metric retrieval strategy for the supplied resource is
	 * used.
	 */
	public static MetricDirectoryIndex openMetricDirectoryIndex(String pathString,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(pathString);
		return openMetricDirectoryIndex(uniformPath, projectStorageSystem, historyAccessOption);
	}

	/**
	 * Open a MetricDirectory index. The metric retrieval strategy for the supplied resource is
	 * used.
	 */
	public static MetricDirectoryIndex openMetricDirectoryIndex(UniformPath uniformPath,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The strategy is chosen from the path, so the same history option can open different
		// indexes for code, architecture or other paths.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(uniformPath,
				projectStorageSystem);
		return metricRetrievalStrategy.openMetricDirectoryIndex(uniformPath, historyAccessOption);
	}

	/**
	 * Resolves the given path to the single architecture element it maps to. Paths outside of architecture artifacts
	 * are returned unchanged; an empty result means there is no unique architecture element.
	 */
	public static Optional<String> resolveUniqueArchitectureElementPath(String pathString,
			MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsMappingIndex) throws StorageException {

		// In this case, the path does not contain any architecture resources
		if (!ArchitectureMetricsUtils.isArchitectureArtifactPath(pathString)) {
			// Non-architecture paths pass through unchanged and are never reported as empty.
			return Optional.of(pathString);
		}

		// If the path itself references an architecture specification or folder containing such, it is not mapped to
		// a single architecture node
		if (pathString.endsWith("/") || pathString.endsWith(".architecture")) {
			// A trailing slash (folder) or an .architecture file names a specification, not a
			// single element, so no path is returned.
			return Optional.empty();
		}

		Set<String> leafPaths = ArchitectureMetricsUtils.getLeafPaths(metricsToArchitectureMetricsMappingIndex,
				pathString);
		// The architecture artifact does not map to exactly one architecture element
		if (leafPaths.size() != 1) {
			// Both zero and several leaf paths give an empty result; only exactly one leaf is
			// resolved.
			return Optional.empty();
		} else {
			String cleanPath = CollectionUtils.getAny(leafPaths);
			String elementNameInCleanPath = UniformPathUtils.getElementName(cleanPath);
			String elementNameInPathString = UniformPathUtils.getElementName(pathString);
			// If the architecture artifact maps to a coderesource, we do not want to return the path to the file in
			// which the code resource is defined in, but to the code resource itself.
			if (!elementNameInCleanPath.equals(elementNameInPathString)) {
				// The element names differ when the leaf names a file that defines a code resource
				// rather than the resource itself; such a leaf is rejected.
				return Optional.empty();
			}
			return Optional.of(cleanPath);
		}
	}

	/**
	 * Returns the TokenElementIndex that can be used to look up contents for the supplied path in.
	 *
	 * @param uniformPathString    The path, in string form
	 * @param historyAccessOption  see {@link HistoryAccessOption}
	 * @param projectStorageSystem The storage system to open the index from
	 */
	public static TokenElementIndex openContentIndex(String uniformPathString, HistoryAccessOption historyAccessOption,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathString);

		// Non-code paths are checked before test paths, so a path that is both is read from the
		// process artifact index.
		if (uniformPath.isNonCodePath()) {
			return projectStorageSystem.openProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_INDEX_TYPE,
					"process-artifacts", historyAccessOption);
		} else if (uniformPath.isTestPath()) {
			return projectStorageSystem.openProjectIndex(TestExecutionIndexes.TEST_EXECUTION_CONTENT_INDEX_TYPE,
					"test-executions-content", historyAccessOption);
		}

		// All remaining paths use the regular token element index.
		return IndexUtils.openTokenElementIndex(projectStorageSystem, historyAccessOption);
	}

	/**
	 * Create a {@link MetricDirectoryEntry} without any values or test case coverage.
	 */
	public static MetricDirectoryEntry createEmptyMetricDirectoryEntry(String uniformPath) {
		MetricDirectorySchema emptySchema = new MetricDirectorySchema();
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath, emptySchema);
		// The single child named "empty" uses the same empty schema, so parent and child both hold
		// no values.
		entry.insertOrUpdateChild(new MetricDirectoryEntry("empty", emptySchema));
		return entry;
	}

	/**
	 * Adjusts {@link MetricDirectoryEntry} instances to the given {@link MetricDirectorySchema}. If the entry has fewer
	 * values than the schema has entries, the default values of the missing schema entries are appended to the entry
	 * and all of its children.
	 */
	public static void adjustSchemaEntries(MetricDirectorySchema schema, MetricDirectoryEntry entry) {
		Object[] values = entry.getValues();
		// Only entries shorter than the schema are padded; entries with as many or more values are
		// left untouched, never truncated.
		if (values.length < schema.getEntries().size()) {
			Object[] newValues = calculateDeltaToSchema(schema, values);
			updateEntry(newValues, entry);
		}
	}

	/** Returns the default values of all schema entries that are not covered by the given values. */
	private static Object[] calculateDeltaToSchema(MetricDirectorySchema schema, Object[] values) {
		// Example: a schema with 5 entries and 3 values gives an array of 2 for schema positions 3
		// and 4.
		Object[] newValues = new Object[schema.getEntries().size() - values.length];

		for (int i = 0; i < newValues.length; i++) {
			// Defaults are taken from the schema position right after the existing values, so the
			// existing values must line up with the first schema entries.
			newValues[i] = schema.getEntry(values.length + i).getValueType().getDefaultValue();
		}
		return newValues;
	}

	/** Updates the provided entry and its children with the new values. */
	private static void updateEntry(Object[] newAdditionalValues, MetricDirectoryEntry entry) {
		// The same padding is appended to the entry and to every child, which assumes the children
		// had the same length as the parent.
		entry.setValues(CollectionUtils.concatenateArrays(entry.getValues(), newAdditionalValues));

		for (Map.Entry<String, Object[]> childEntry : entry.getChildMetricsMap().entrySet()) {
			Object[] newValue = CollectionUtils.concatenateArrays(childEntry.getValue(), newAdditionalValues);
			// Children are written back by key while iterating the map from getChildMetricsMap.
			entry.setChildMetrics(childEntry.getKey(), newValue);
		}
	}

}
