package com.melnevo.index.testcoverage;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for test coverage indices storing a {@link Serializable} object at
 * each uniform path and partition.
 */
public abstract class CoverageIndexBase<T extends Serializable> extends PartitionedIndexBase<T>
		implements IProjectIndex {

	/** Constructor. */
	protected CoverageIndexBase(IStore store) {
		// Only passes the store on; partitioning and serialization come from PartitionedIndexBase.
		super(store);
	}

	/** Get the coverage info for one file and partition. */
	public T getCoverageInfo(String partition, String uniformPath) throws StorageException {
		return getValue(partition, uniformPath);
	}

	/** Get coverage info for multiple files and one partition. */
	public List<T> getCoverageInfos(String partition, List<String> uniformPaths) throws StorageException {
		return getValues(partition, uniformPaths);
	}

	/** Get coverage info for multiple files and partitions. */
	public Map<String, Map<String, T>> getCoverageInfos(List<String> partitions, List<String> uniformPaths)
			throws StorageException {
		// The result is keyed first by partition, then by uniform path.
		return getValues(partitions, uniformPaths);
	}

	/** Get all test coverages of a file per partition. */
	public List<T> getAllCoverageForFile(List<String> partitions, UniformPath uniformPath) throws StorageException {
		// Unlike the other reads, this takes a UniformPath and returns one value per given
		// partition for that single file.
		return getValues(partitions, uniformPath);
	}

	/** Update coverage infos for a single partition. */
	public void setCoverageInfos(String partition, PairList<String, T> uniformPathsAndCoverageInfos)
			throws StorageException {
		// Writes only the given partition, so other partitions of the same paths keep their
		// values.
		setValues(partition, uniformPathsAndCoverageInfos);
	}

	/**
	 * Update coverage infos for multiple files and multiple partitions.
	 */
	public void setCoverageInfos(Map<String, Map<String, T>> uniformPathsAndValuesWithPartition)
			throws StorageException {
		setValues(uniformPathsAndValuesWithPartition);
	}

	/** Set coverage info for one file and partition. */
	public void setCoverageInfo(String partition, String uniformPath, T coverageInfo) throws StorageException {
		setValue(partition, uniformPath, coverageInfo);
	}

	/** Remove coverage infos for multiple files and one partition. */
	public void removeCoverageInfos(String partition, List<String> uniformPaths) throws StorageException {
		removeValues(partition, uniformPaths);
	}

	/** Remove coverage infos for multiple files and partitions. */
	public void removeCoverage(Collection<PartitionAndPath> partitionAndPaths) throws StorageException {
		// Each PartitionAndPath names its own partition, so one call can remove entries across
		// several partitions.
		super.removeValues(partitionAndPaths);
	}

}
