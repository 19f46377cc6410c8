package org.solmerio.engine.service.resource;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.resource.TokenElementIndex;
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
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Utilities for resource services.
 */
public abstract class ResourceServiceUtils {

	/**
	 * Resolves a passed architecture element path to a unique architecture leaf path
	 * and ensures that it does not refer to an architecture scope.
	 * The path is only resolved if it refers to one unique (architecture leaf) element
	 * with the same element name.
	 */
	public static Optional<String> resolveUniqueArchitectureElementPath(String uniformPath,
			MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsMappingIndex)
			throws StorageException {
		// A path outside the architecture artifacts needs no resolution and is returned unchanged.
		if (!ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			// We return, as there is no change to the original path
			return Optional.of(uniformPath);
		}

		if (uniformPath.endsWith("/") || ArchitectureDefinition.isArchitectureRootComponent(uniformPath)) {
			// Architecture scope and root node - no resolution possible
			return Optional.empty();
		}

		Set<String> leafPaths = ArchitectureMetricsUtils.getLeafPaths(
				metricsToArchitectureMetricsMappingIndex, uniformPath);
		// No leaf, or several leaves, means the path is not unique, so nothing is resolved.
		if (leafPaths.size() != 1) {
			return Optional.empty();
		}

		String resolvedPath = CollectionUtils.getAny(leafPaths);
		// The single leaf must also keep the requested element name. For example, a path ending in
		// "Foo" whose only leaf ends in "Bar" resolves to empty.
		if (!UniformPathUtils.getElementName(uniformPath)
				.equals(UniformPathUtils.getElementName(resolvedPath))) {
			return Optional.empty();
		}

		return Optional.of(resolvedPath);
	}

	/**
	 * Open the appropriate token element index for resolving the content of the given element.
	 */
	public static TokenElementIndex openContentIndex(String uniformPathString,
			HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathString);
		// Non-code paths are checked before test paths, so a path that is both opens the process
		// artifact index. Any other path falls through to the default token element index.
		if (uniformPath.isNonCodePath()) {
			return (TokenElementIndex) projectStorageSystem.openProjectIndex(
					ProcessArtifactIndexes.PROCESS_ARTIFACT_INDEX_TYPE, "process-artifacts", historyAccessOption);
		} else if (uniformPath.isTestPath()) {
			return (TokenElementIndex) projectStorageSystem
					.openProjectIndex(TestExecutionIndexes.TEST_EXECUTION_CONTENT_INDEX_TYPE,
							"test-executions-content", historyAccessOption);
		}
		return IndexUtils.openTokenElementIndex(projectStorageSystem, historyAccessOption);
	}

	/** Create an empty entry for the metric directory */
	public static MetricDirectoryEntry createEmptyMetricDirectoryEntry(String uniformPath) {
		MetricDirectorySchema emptySchema = new MetricDirectorySchema();
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath, emptySchema);
		// The entry gets one child named "empty", and the child shares the same empty schema
		// instance.
		entry.insertOrUpdateChild(new MetricDirectoryEntry("empty", emptySchema));
		return entry;
	}

	/**
	 * Adjusts the metric directory entry such that all schema entries specified in the schema exist
	 */
	public static void adjustSchemaEntries(MetricDirectorySchema schema, MetricDirectoryEntry entry) {
		Object[] values = entry.getValues();
		// Values are only ever grown. An entry already holding as many values as the schema has
		// entries, or more, is left untouched.
		if (values.length < schema.getEntries().size()) {
			Object[] newValues = calculateDeltaToSchema(schema, values);
			updateEntry(newValues, entry);
		}
	}

	/**
	 * Calculates the additional values that are required to align the given values with the given schema.
	 */
	private static Object[] calculateDeltaToSchema(MetricDirectorySchema schema, Object[] values) {
		Object[] newValues = new Object[schema.getEntries().size() - values.length];
		for (int i = 0; i < newValues.length; i++) {
			// Defaults are appended from schema position values.length onward, so existing values
			// keep their slots. With 2 values and 5 schema entries, the defaults of entries 2, 3
			// and 4 are appended.
			newValues[i] = schema.getEntry(values.length + i).getValueType().getDefaultValue();
		}
		return newValues;
	}

	/**
	 * Updates the entry and all its children by concatenating the given values to the existing values.
	 */
	private static void updateEntry(Object[] newAdditionalValues, MetricDirectoryEntry entry) {
		entry.setValues(CollectionUtils.concatenateArrays(entry.getValues(), newAdditionalValues));

		// Every child metric array gets the same tail of defaults, so children grow in step with
		// the parent.
		for (Map.Entry<String, Object[]> childEntry : entry.getChildMetricsMap().entrySet()) {
			Object[] newValue = CollectionUtils.concatenateArrays(childEntry.getValue(), newAdditionalValues);
			entry.setChildMetrics(childEntry.getKey(), newValue);
		}
	}

}
