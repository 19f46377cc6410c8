/*
 * Builds a test gap request covering a whole source branch: its file set is the uniform paths
 * touched by the branch's non-merge code commits since the merge base, and its baseline is the
 * branch point's timestamp. The public entry point resolves the source and target commits from the
 * time interval and obtains merge base info from the merge request delta index, else from the
 * merge base cache, else by computing it. The second factory narrows the changed paths by the
 * optional requested uniform path, sorts them and builds the instance. Later, createDataRetriever
 * hands that sorted list and the optional architecture map to a FileListDataRetriever.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeBaseResolver;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.FileListDataRetriever;
import com.melnevo.index.testgap.index.ITgaDataRetriever;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Request to obtain test gap data for an entire branch. */
public class TgaBranchMergeRequest extends TgaRequestBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Uniform paths for which test gap data is requested. */
	private final List<String> uniformPaths;

	/**
	 * Map from source path (code) to architecture metrics paths (mapped architecture root) for a possible
	 * architecture-based query.
	 */
	private final Map<String, String> sourceToArchitecturePathMap;

	/**
	 * The architecture path map stays null unless the requested uniform path is an architecture
	 * artifact path; the source branch commit arrives here as mergeTargetCommit and is passed on
	 * to the base class.
	 */
	private TgaBranchMergeRequest(List<String> uniformPaths, long baseline, CommitDescriptor mergeTargetCommit,
			CoverageSourceParameterBase coverageParameters, IProjectId projectId, IndexLayer indexLayer,
			Map<String, String> sourceToArchitecturePathMap) {
		super(coverageParameters, baseline, mergeTargetCommit, projectId, indexLayer);
		this.uniformPaths = uniformPaths;
		this.sourceToArchitecturePathMap = sourceToArchitecturePathMap;
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
			CrossAnnotator crossAnnotator) throws StorageException {
		// Partitions are resolved at retrieval time against the method-last-tested index of the
		// given retriever indexes, so they reflect the indexes in use rather than anything fixed
		// at construction.
		return new FileListDataRetriever(uniformPaths,
				coverageSourceOptions.getPartitions(dataRetrieverIndexes.getMethodLastTestedIndex()),
				dataRetrieverIndexes, crossAnnotator, sourceToArchitecturePathMap);
	}

	/**
	 * See {@link #createRequest(CoverageSourceParameterBase, CommitDescriptor, CommitDescriptor, TgaRequestQueryOptions, MergeBaseInfo, IndexLayer, InternalProjectId)}.
	 */
	public static TgaBranchMergeRequest createRequest(CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestParameters,
			IMelnevoServiceInfo serviceInfo) throws StorageException {
		// The interval's baseline commit is treated as the source branch head and its end commit
		// as the target branch head; both are resolved through the project storage's commit
		// descriptor factory.
		CommitDescriptor sourceBranchCommit = timeIntervalParameters
				.resolveBaselineCommit(getCommitDescriptorFactory(serviceInfo.getProjectStorageSystem()));
		CommitDescriptor targetBranchCommit = timeIntervalParameters
				.resolveEndCommit(getCommitDescriptorFactory(serviceInfo.getProjectStorageSystem()));
		MergeBaseInfo mergeBase = getMergeBaseInfo(tgaRequestParameters, sourceBranchCommit, targetBranchCommit, serviceInfo);
		return createRequest(coverageParameters, sourceBranchCommit, targetBranchCommit, tgaRequestParameters, mergeBase,
				serviceInfo.getIndexLayer(), serviceInfo.getInternalId());
	}

	/**
	 * Creates a new request instance or throws an exception if the requested commit for merging has already been
	 * merged.
	 */
	public static TgaBranchMergeRequest createRequest(CoverageSourceParameterBase coverageParameters,
			CommitDescriptor sourceBranchCommit, CommitDescriptor targetBranchCommit,
			TgaRequestQueryOptions tgaRequestParameters, MergeBaseInfo mergeBase, IndexLayer indexLayer,
			InternalProjectId projectId) throws StorageException {
		// The branch point is preferred; without one, the oldest non-merge ancestor of the source
		// is used. If neither exists there is nothing left to merge, so a NotFoundException ends
		// the request. The chosen commit's timestamp becomes the baseline.
		CommitDescriptor branchPoint = mergeBase.getBranchPoint().orElseGet(() -> mergeBase
				.getOldestNonMergeAncestorOfSource()
				.orElseThrow(() -> new NotFoundException("Found no commits to be merged. Is the branch already merged?")));
		Set<String> changedUniformPaths = determineChangedUniformPaths(mergeBase, indexLayer, projectId);

		// An empty path means no restriction, so every changed path is kept.
		String uniformPath = "";
		if (tgaRequestParameters.getUniformPath() != null) {
			uniformPath = tgaRequestParameters.getUniformPath().toString();
		}
		Map<String, String> sourceToArchitecturePathMap = null;
		if (!uniformPath.isEmpty()) {
			// For an architecture artifact path, the mapping is read at the target branch commit's
			// timestamp, and changed paths are cut down to source paths that map into that
			// architecture.
			if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
				MetricsToArchitectureMetricsMappingIndex mappingIndex = indexLayer.openProjectIndex(projectId,
						MetricsToArchitectureMetricsMappingIndex.class,
						HistoryAccessOption.readTimestamp(targetBranchCommit.getBranchName(),
								targetBranchCommit.getTimestamp()));
				sourceToArchitecturePathMap = ArchitectureMetricsUtils.getRecursivePathMappings(mappingIndex,
						uniformPath);
				changedUniformPaths.retainAll(sourceToArchitecturePathMap.keySet());
			} else {
				// Keeps the requested path itself and everything below it. For "src/a" the prefix
				// is "src/a/": "src/a" stays because "src/a" plus the separator equals the prefix,
				// "src/a/b.java" stays by prefix, and "src/ab.java" is removed because it neither
				// equals nor starts with "src/a/".
				String pathPrefixWithSlash = StringUtils.ensureEndsWith(uniformPath, UniformPathUtils.SEPARATOR);
				changedUniformPaths.removeIf(path -> !pathPrefixWithSlash.equals(path + UniformPathUtils.SEPARATOR)
						&& !path.startsWith(pathPrefixWithSlash));
			}
		}

		// sorting the changed uniform paths so that the final result is deterministic
		return new TgaBranchMergeRequest(CollectionUtils.sort(changedUniformPaths), branchPoint.getTimestamp(),
				sourceBranchCommit, coverageParameters, projectId, indexLayer, sourceToArchitecturePathMap);
	}

	/**
	 * Returns the merge base from the MergeRequestDeltaIndex for merge requests, otherwise from the
	 * MergeBaseCacheIndex or by computing it.
	 */
	private static MergeBaseInfo getMergeBaseInfo(TgaRequestQueryOptions tgaRequestParameters,
			CommitDescriptor sourceBranchCommit, CommitDescriptor targetBranchCommit,
			IMelnevoServiceInfo serviceInfo) throws StorageException {
		// With a merge request identifier, the stored delta's merge base is used. If no delta is
		// stored, the code falls through to the cache or computation, just as when no identifier
		// is given.
		MergeRequestIdentifier mergeRequestIdentifier = tgaRequestParameters.getMergeRequestIdentifier();
		if (mergeRequestIdentifier != null) {
			MergeRequestDeltaIndex mergeRequestDeltaIndex = serviceInfo.getProjectStorageSystem()
					.openProjectIndex(MergeRequestDeltaIndex.class, null);
			Optional<MergeRequestDeltaIndex.MergeRequestDelta> mergeRequestDelta = mergeRequestDeltaIndex
					.getDelta(mergeRequestIdentifier);
			if (mergeRequestDelta.isPresent()) {
				return mergeRequestDelta.get().mergeBase;
			}
		}
		return determineMergeBase(tgaRequestParameters.getMergeBaseCacheKey(), sourceBranchCommit, targetBranchCommit,
				serviceInfo);
	}

	/**
	 * Returns the cached merge base for the given merge base cache key if present, otherwise computes it from the
	 * source and target commits. Throws an exception if no common merge base can be determined.
	 */
	private static MergeBaseInfo determineMergeBase(String mergeBaseCacheKey, CommitDescriptor sourceBranchCommit,
			CommitDescriptor targetBranchCommit, IMelnevoServiceInfo serviceInfo) throws StorageException {
		// A cache hit skips the walk over the commit descriptor index. If there is no key or the
		// key misses, the merge base is computed; an empty result becomes a BadRequestException
		// because the two commits share no merge base.
		if (mergeBaseCacheKey != null) {
			MergeBaseCacheIndex mergeBaseCacheIndex = serviceInfo.getProjectStorageSystem()
					.openProjectIndex(MergeBaseCacheIndex.class, null);
			Optional<MergeBaseInfo> mergeBase = mergeBaseCacheIndex.getValue(mergeBaseCacheKey);
			if (mergeBase.isPresent()) {
				return mergeBase.get();
			}
		}

		return MergeBaseResolver.computeMergeBaseInfo(sourceBranchCommit, targetBranchCommit, serviceInfo
				.getProjectStorageSystem().openProjectIndex(CommitDescriptorIndex.class, null)).orElseThrow(
						() -> new BadRequestException("Could not determine common merge base!"));
	}

	/**
	 * Computes the set of uniform paths that were changed and not deleted by the non-merge code commits of the source
	 * branch since the merge base.
	 */
	private static Set<String> determineChangedUniformPaths(MergeBaseInfo mergeBase, IndexLayer indexLayer,
			InternalProjectId projectId) throws StorageException {
		// A set removes duplicates when several commits change the same file.
		Set<String> uniformPaths = new HashSet<>();

		RepositoryLogFileIndex repositoryLogFileIndex = indexLayer.openProjectIndex(projectId,
				RepositoryLogFileIndex.class, null);

		// merge commits are ignored for determining the set of changed paths
		List<ParentedCommitDescriptor> commitsWithoutMerges = CollectionUtils.filter(mergeBase.getAncestorsOfSource(),
				commit -> !commit.isMergeCommit());

		// Only file log entries of commits classified as code commits are fetched, so commits of
		// other types add no paths.
		List<RepositoryLogFileEntry> entries = repositoryLogFileIndex.getEntriesByCommits(
				filterCodeCommits(commitsWithoutMerges, indexLayer, projectId));

		for (RepositoryLogFileEntry entry : entries) {
			// A deleted entry only skips itself. A path deleted in one commit but changed by a
			// non-deleted entry in another is still added, whatever the order of the entries.
			if (entry.isDeleted()) {
				continue;
			}
			uniformPaths.add(entry.getUniformPath());
		}
		return uniformPaths;
	}

	/** Filters code commits from parented commit descriptors. */
	private static List<CommitDescriptor> filterCodeCommits(List<ParentedCommitDescriptor> commits,
			IndexLayer indexLayer, InternalProjectId projectId) throws StorageException {
		RepositoryLogIndex logIndex = indexLayer.openProjectIndex(projectId, RepositoryLogIndex.class, null);

		// The loop pairs log entries with commits by index, so the returned list is expected to
		// hold one element per commit and in the same order, with null where no entry exists.
		List<RepositoryLogEntry> logEntries = logIndex.getEntries(commits);
		List<CommitDescriptor> result = new ArrayList<>();

		for (int i = 0; i < commits.size(); i++) {
			RepositoryLogEntry currentLogEntry = logEntries.get(i);
			ParentedCommitDescriptor commit = commits.get(i);

			// A commit with no log entry or no commit types is logged and left out rather than
			// failing the whole request.
			if (currentLogEntry == null) {
				LOGGER.warn("No log entry found for commit " + commit);
			} else {
				Set<ECommitType> commitTypes = currentLogEntry.getCommitTypes();
				if (commitTypes == null) {
					LOGGER.warn("No commit types found for commit " + commit);
				} else if (commitTypes.contains(ECommitType.CODE_COMMIT)) {
					result.add(commit);
				}
			}
		}
		return result;
	}

	@Override
	protected String getTgaRequestPrefix() {
		// This label identifies this request type in output built by the base class.
		return "Test gap data for merge request";
	}

}
