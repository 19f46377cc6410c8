/*
 * Buffers external dependency infos by partition and uniform path, then writes them to the
 * dependency index in one call. The nested map keeps one info per partition and path, so a later
 * result for the same pair replaces an earlier one. Deletions are passed to the index with their
 * partitions. Calling reset between batches keeps one batch's dependencies out of the next
 * persist.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.status.EExternalAnalysisResultType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.dependencies.ExternalDependencyIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultDependencyInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Processes the dependencies found by external analyses. Stores them in the {@link ExternalDependencyIndex}. */
public class ExternalAnalysisResultDependencyInfoProcessor
		extends ExternalAnalysisResultProcessorBase<ExternalDependencyInfo, ExternalAnalysisResultDependencyInfo> {

	/** The index the dependencies are written into. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalDependencyIndex externalDependencyIndex;

	/** The dependencies to write, by partition and uniform path. */
	private final Map<String, Map<String, ExternalDependencyInfo>> dependenciesByPartition = new HashMap<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath.isCodePath();
	}

	@Override
	public EExternalAnalysisResultType getResultType() {
		return EExternalAnalysisResultType.DEPENDENCIES;
	}

	@Override
	public Class<ExternalAnalysisResultDependencyInfo> getResultClass() {
		return ExternalAnalysisResultDependencyInfo.class;
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
			ExternalAnalysisResultDependencyInfo analysisResult, CommitDescriptor commit, BasicTokenElementInfo element) {
		// computeIfAbsent creates a partition's inner map on first use. The put then overwrites
		// any earlier info for that path. For example, two results for "src/a.cpp" in partition
		// "p1" leave only the second.
		dependenciesByPartition.computeIfAbsent(partition, key -> new HashMap<>()).put(uniformPath.toString(),
				analysisResult.getData());
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// Only the outer map needs checking, because an inner map is created only together with a
		// put and is never empty.
		if (!dependenciesByPartition.isEmpty()) {
			externalDependencyIndex.setDependencies(dependenciesByPartition);
		}
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// Partition and path pairs are passed unchanged, so removal is per partition, unlike the
		// compile command processor, which keeps only paths.
		externalDependencyIndex.removeDependencies(deletedPartitionAndPaths);
	}

	@Override
	public void reset() {
		// Empties the buffer for the next batch of results.
		dependenciesByPartition.clear();
	}
}
