package org.solmerio.engine.service.resource;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.tests.TestExecutionIndexes;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Utility methods for resource related services.
 */
public abstract class ResourceServiceUtils {

	/**
	 * Checks whether the given uniform path points to an architecture
	 * element with a unique path and returns that path or Optional.empty()
	 * if that is not the case.
	 */
	public static Optional<String> resolveUniqueArchitectureElementPath(
			String uniformPath,
			MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsMappingIndex)
			throws StorageException {
		// Paths outside architecture artifacts are returned as they are, without consulting the
		// mapping index.
		if (!ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return Optional.of(uniformPath);
		}
		// A path ending in the separator, or the architecture root component, never resolves to a
		// single element.
		if(uniformPath.endsWith("/")) {
			return Optional.empty();
		} else if (ArchitectureDefinition.isArchitectureRootComponent(uniformPath)) {
			return Optional.empty();
		}
		Set<String> leafPaths = ArchitectureMetricsUtils
				.getLeafPaths(
						metricsToArchitectureMetricsMappingIndex,
						uniformPath);
		// Only exactly one leaf counts; zero or several leaves yield empty.
		if (leafPaths.size() != 1) {
			return Optional.empty();
		}
		String resolvedPath = CollectionUtils.getAny(leafPaths);
		// The leaf must also have the same last segment as the requested path, so a component with
		// a single differently named leaf does not resolve to it.
		if (UniformPathUtils.getElementName(uniformPath).equals(
				UniformPathUtils.getElementName(resolvedPath))) {
			return Optional.ofNullable(resolvedPath);
		}
		return Optional.empty();
	}
	
	/**
	 * Opens the corresponding content index for the given uniform path.
	 */
	public static TokenElementIndex openContentIndex(
			String uniformPathString,
			HistoryAccessOption historyAccessOption,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		UniformPath uniformPath = UniformPathCompatibilityUtil
				.convert(uniformPathString);
		return openContentIndex(uniformPath, historyAccessOption,
				projectStorageSystem);
	}
	
	/**
	 * Opens the corresponding content index for the given uniform path.
	 */
	public static TokenElementIndex openContentIndex(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		// Non-code paths are checked first, so a path that is also a test path opens the process
		// artifact index.
		if (uniformPath.isNonCodePath()) {
			// The cast requires the index registered under this type to be a TokenElementIndex.
			return (TokenElementIndex) projectStorageSystem.openProjectIndex(
					ProcessArtifactIndexes.PROCESS_ARTIFACT_INDEX_TYPE,
					"process-artifacts",
					historyAccessOption);
		}
		if (uniformPath.isTestImplementationPath() || uniformPath.isTestExecutionPath()) {
			return (TokenElementIndex) projectStorageSystem.openProjectIndex(
					TestExecutionIndexes.TEST_EXECUTION_CONTENT_INDEX_TYPE,
					"test-executions-content",
					historyAccessOption);
		}
		// All remaining paths use the regular token element index.
		return IndexUtils.openTokenElementIndex(projectStorageSystem,
				historyAccessOption);
	}
	
	/** Creates an empty metric directory entry for the given path. */
	public static MetricDirectoryEntry createEmptyMetricDirectoryEntry(
			UniformPath uniformPath) {
		MetricDirectorySchema emptySchema = new MetricDirectorySchema();
		MetricDirectoryEntry entry = new MetricDirectoryEntry(
				uniformPath.toString(), emptySchema);
		// The result always has exactly one child, named "empty", sharing the same empty schema.
		entry.insertOrUpdateChild(new MetricDirectoryEntry("empty",
				emptySchema));
		return entry;
	}
	
	/** Adds new data to the given schema entry, based on the given schema. */
	public static void adjustSchemaEntries(MetricDirectorySchema schema,
			MetricDirectoryEntry entry) {
		Object[] values = entry.getValues();
		// Values are only ever appended; an entry with as many or more values than the schema is
		// left unchanged.
		if (values.length < schema.getEntries().size()) {
			Object[] newValues = calculateDeltaToSchema(schema, values);
			updateEntry(newValues, entry);
		}
	}
	
	/** Calculates the new values for the given entry. */
	private static Object[] calculateDeltaToSchema(
			MetricDirectorySchema schema, Object[] values) {
		// For a schema of 5 entries and 3 existing values this yields 2 values, the defaults of
		// schema entries 3 and 4.
		Object[] newValues = new Object[schema.getEntries().size()
				- values.length];
		for (int i = 0; i < newValues.length; i++) {
			newValues[i] = schema.getEntry(values.length + i).getValueType()
					.getDefaultValue();
		}
		return newValues;
	}
	
	/** Appends new data in the number of required entries to the given entry. */
	private static void updateEntry(Object[] newAdditionalValues,
			MetricDirectoryEntry entry) {
		// The same defaults are appended to the entry and to every child, so all value arrays keep
		// the schema length.
		entry.setValues(CollectionUtils.concatenateArrays(entry.getValues(),
				newAdditionalValues));

		for (Map.Entry<String, Object[]> childEntry : entry.getChildMetricsMap()
				.entrySet()) {
			Object[] newValue = CollectionUtils.concatenateArrays(
					childEntry.getValue(), newAdditionalValues);
			entry.setChildMetrics(childEntry.getKey(), newValue);
		}
	}
	
	/**
	 * Adjusts the uniform path prefix by ensuring that it ends with the path
	 * separator if the prefix is a container, and that it does not end with
	 * the path separator otherwise.
	 */
	public static String getUniformPathPrefixContainerAware(
			ContainerIndex containerIndex, String uniformPathPrefix)
			throws StorageException {
		// Null or empty input returns "" without an index lookup.
		if (StringUtils.isEmpty(uniformPathPrefix)) {
			return "";
		}
		// For example a container "src/main" becomes "src/main/", while a non-container
		// "src/Foo.java/" becomes "src/Foo.java".
		if (containerIndex.getResourceType(uniformPathPrefix) == EResourceType.CONTAINER) {
			return StringUtils.ensureEndsWith(uniformPathPrefix,
					UniformPathUtils.SEPARATOR);
		}
		return StringUtils.stripSuffix(uniformPathPrefix,
				UniformPathUtils.SEPARATOR);
	}

}
