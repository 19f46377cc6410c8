package com.melnevo.index.testgap;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * The indexes the test gap data retrievers read, all opened in one project at one point in time (the commit a request
 * accesses the index at). Each index is opened when it is first asked for.
 */
public class TgaDataRetrieverIndexes {

	/** The storage system of the project. */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/** The point in time to read the indexes at. */
	private final HistoryAccessOption historyAccessOption;

	/**
	 * Each index field stays null until its getter is first called, and then holds the opened
	 * index for the life of this object. Repeated calls on one instance therefore return the same
	 * index object.
	 */
	private MethodInfoIndex methodInfoIndex;

	private MethodLastTestedIndex methodLastTestedIndex;

	private MethodIssueIndex methodIssueIndex;

	private ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	private ExtendedResourceTypeIndex extendedResourceTypeIndex;

	private ContainerIndex containerIndex;

	private MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsMappingIndex;

	/** Constructor. */
	public TgaDataRetrieverIndexes(SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) {
		this.projectStorageSystem = projectStorageSystem;
		this.historyAccessOption = historyAccessOption;
	}

	/** Returns the index of the methods and their change history. */
	public MethodInfoIndex getMethodInfoIndex() throws StorageException {
		// If opening throws, the field stays null and the next call tries again, so only a
		// successful open is kept. The other getters follow the same pattern.
		if (methodInfoIndex == null) {
			methodInfoIndex = open(MethodInfoIndex.class);
		}
		return methodInfoIndex;
	}

	/** Returns the index of the last test of each method per partition. */
	public MethodLastTestedIndex getMethodLastTestedIndex() throws StorageException {
		if (methodLastTestedIndex == null) {
			methodLastTestedIndex = open(MethodLastTestedIndex.class);
		}
		return methodLastTestedIndex;
	}

	/** Returns the index of the issues methods were changed for. */
	public MethodIssueIndex getMethodIssueIndex() throws StorageException {
		if (methodIssueIndex == null) {
			methodIssueIndex = open(MethodIssueIndex.class);
		}
		return methodIssueIndex;
	}

	/** Returns the index of the last update of each coverage partition. */
	public ExternalResultsPartitionLastUpdateIndex getPartitionLastUpdateIndex() throws StorageException {
		if (partitionLastUpdateIndex == null) {
			partitionLastUpdateIndex = open(ExternalResultsPartitionLastUpdateIndex.class);
		}
		return partitionLastUpdateIndex;
	}

	/** Returns the index of the resource types (e.g. test code) of the files. */
	public ExtendedResourceTypeIndex getExtendedResourceTypeIndex() throws StorageException {
		if (extendedResourceTypeIndex == null) {
			extendedResourceTypeIndex = open(ExtendedResourceTypeIndex.class);
		}
		return extendedResourceTypeIndex;
	}

	/** Returns the index of the containers (directories) of the project. */
	public ContainerIndex getContainerIndex() throws StorageException {
		if (containerIndex == null) {
			containerIndex = open(ContainerIndex.class);
		}
		return containerIndex;
	}

	/** Returns the index mapping architecture element paths to files. */
	public MetricsToArchitectureMetricsMappingIndex getMetricsToArchitectureMetricsMappingIndex()
			throws StorageException {
		if (metricsToArchitectureMetricsMappingIndex == null) {
			metricsToArchitectureMetricsMappingIndex = open(MetricsToArchitectureMetricsMappingIndex.class);
		}
		return metricsToArchitectureMetricsMappingIndex;
	}

	/**
	 * Every index is opened with the same storage system and history option, so all of them read
	 * the project at the same commit. A new getter should open through this method to keep that
	 * rule.
	 */
	private <T> T open(Class<T> indexClass) throws StorageException {
		return projectStorageSystem.openProjectIndex(indexClass, historyAccessOption);
	}
}
