/*
 * Builds a test gap request for merging a source branch into a target branch. createRequest
 * resolves both branch commits from the time interval options and gets merge base data: first from
 * a stored merge request delta, then from a keyed cache, otherwise by computing it. From that data
 * it takes the baseline timestamp and the files touched by non-merge code commits of the source.
 * It optionally narrows those files to a requested directory, file or architecture component. The
 * resulting sorted path list and the optional architecture mapping are kept in the instance and
 * later handed to a FileListDataRetriever when the base class asks for a data retriever.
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

/**
 * A test gap request for a branch merge request. Only considers files changed in non-merge code commits of the
 * source branch.
 */
public class TgaBranchMergeRequest extends TgaRequestBase {

	/**
	 * Used only to warn about commits that have no repository log entry.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Sorted, de-duplicated paths of files changed on the source branch; this list alone decides
	 * which files the retriever looks at.
	 */
	private final List<String> uniformPaths;
	/**
	 * Null unless the request path is an architecture artifact; otherwise it maps changed source
	 * paths to that component.
	 */
	private final Map<String, String> sourceToArchitecturePathMap;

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
		// Partitions are resolved through the base's coverage options against the
		// method-last-tested index, so the all-partitions flag and explicit partitions take effect
		// here rather than at construction.
		return new FileListDataRetriever(uniformPaths,
				coverageSourceOptions.getPartitions(dataRetrieverIndexes.getMethodLastTestedIndex()),
				dataRetrieverIndexes, crossAnnotator, sourceToArchitecturePathMap);
	}

	/**
	 * Creates a new branch merge TGA request from the given parameters. The baseline timestamp is determined from the
	 * merge base.
	 */
	public static TgaBranchMergeRequest createRequest(CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaRequestQueryOptions tgaRequestParameters,
			IMelnevoServiceInfo serviceInfo) throws StorageException {
		// The baseline option names the source branch commit and the end option names the target
		// branch commit.
		CommitDescriptor sourceBranchCommit =
				timeIntervalParameters.resolveBaselineCommit(getCommitDescriptorFactory(serviceInfo.getProjectStorageSystem()));
		CommitDescriptor targetBranchCommit =
				timeIntervalParameters.resolveEndCommit(getCommitDescriptorFactory(serviceInfo.getProjectStorageSystem()));

		MergeBaseInfo mergeBase =
				getMergeBaseInfo(tgaRequestParameters, sourceBranchCommit, targetBranchCommit, serviceInfo);

		// The baseline falls back from the branch point to the oldest non-merge ancestor of the
		// source. If neither exists, there is nothing left to merge and the request fails with
		// 404.
		CommitDescriptor branchPoint = mergeBase.getBranchPoint()
				.orElseGet(() -> mergeBase.getOldestNonMergeAncestorOfSource()
						.orElseThrow(() -> new NotFoundException(
								"Found no commits to be merged. Is the branch already merged?")));

		// A mutable HashSet is needed because the narrowing steps below remove entries in place.
		Set<String> changedUniformPaths = determineChangedUniformPaths(mergeBase, serviceInfo);

		String uniformPath = tgaRequestParameters.getUniformPath().toString();
		Map<String, String> sourceToArchitecturePathMap = null;

		// An empty path means the whole project, so no narrowing happens.
		if (!uniformPath.isEmpty()) {
			if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
				// The mapping index is read at the target commit's branch and timestamp, not at
				// the source commit.
				MetricsToArchitectureMetricsMappingIndex mappingIndex =
						serviceInfo.getProjectStorageSystem().openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class,
								HistoryAccessOption.readTimestamp(targetBranchCommit.getBranchName(), targetBranchCommit.getTimestamp()));
				sourceToArchitecturePathMap =
						ArchitectureMetricsUtils.getRecursivePathMappings(mappingIndex, uniformPath);
				// The map's keys are source paths, so only changed files that belong to the
				// component survive.
				changedUniformPaths.retainAll(sourceToArchitecturePathMap.keySet());
			} else {
				String pathPrefixWithSlash = StringUtils.ensureEndsWith(uniformPath, UniformPathUtils.SEPARATOR);
				// With uniformPath "src/a" and prefix "src/a/", the paths "src/a" and
				// "src/a/B.java" are kept, while "src/ab/C.java" is dropped because the prefix
				// includes the separator.
				changedUniformPaths.removeIf(path -> !path.equals(uniformPath) && !path.startsWith(pathPrefixWithSlash));
			}
		}

		// The index access commit given to the base is the source branch commit, while the
		// baseline is the branch point timestamp chosen above.
		return new TgaBranchMergeRequest(CollectionUtils.sort(changedUniformPaths),
				branchPoint.getTimestamp(), sourceBranchCommit, coverageParameters, serviceInfo.getPrimaryPublicId(),
				serviceInfo.getIndexLayer(), sourceToArchitecturePathMap);
	}

	private static MergeBaseInfo getMergeBaseInfo(TgaRequestQueryOptions tgaRequestParameters,
			CommitDescriptor sourceBranchCommit, CommitDescriptor targetBranchCommit,
			IMelnevoServiceInfo serviceInfo) throws StorageException {
		MergeRequestIdentifier mergeRequestIdentifier = tgaRequestParameters.getMergeRequestIdentifier();
		// A stored delta for the merge request takes precedence. If the delta is missing, the code
		// falls through to the cache and then to computing the merge base.
		if (mergeRequestIdentifier != null) {
			MergeRequestDeltaIndex mergeRequestDeltaIndex =
					serviceInfo.getProjectStorageSystem().openProjectIndex(MergeRequestDeltaIndex.class, null);
			Optional<MergeRequestDeltaIndex.MergeRequestDelta> mergeRequestDelta =
					mergeRequestDeltaIndex.getDelta(mergeRequestIdentifier);
			if (mergeRequestDelta.isPresent()) {
				return mergeRequestDelta.get().mergeBase;
			}
		}
		return determineMergeBase(tgaRequestParameters.getMergeBaseCacheKey(), sourceBranchCommit, targetBranchCommit,
				serviceInfo);
	}

	private static MergeBaseInfo determineMergeBase(String mergeBaseCacheKey,
			CommitDescriptor sourceBranchCommit, CommitDescriptor targetBranchCommit,
			IMelnevoServiceInfo serviceInfo) throws StorageException {
		// The cache key is optional; a null key or a cache miss leads to computing the merge base
		// from the commit descriptor index.
		if (mergeBaseCacheKey != null) {
			MergeBaseCacheIndex mergeBaseCacheIndex =
					serviceInfo.getProjectStorageSystem().openProjectIndex(MergeBaseCacheIndex.class, null);
			Optional<MergeBaseInfo> mergeBase = mergeBaseCacheIndex.getValue(mergeBaseCacheKey);
			if (mergeBase.isPresent()) {
				return mergeBase.get();
			}
		}

		// If no common ancestor can be computed, the client gets 400 rather than 404.
		return MergeBaseResolver.computeMergeBaseInfo(sourceBranchCommit, targetBranchCommit,
				serviceInfo.getProjectStorageSystem().openProjectIndex(CommitDescriptorIndex.class
						, null)).orElseThrow(() -> new BadRequestException("Could not determine common merge base!"));
	}

	private static Set<String> determineChangedUniformPaths(MergeBaseInfo mergeBase,
			IMelnevoServiceInfo serviceInfo) throws StorageException {
		Set<String> uniformPaths = new HashSet<>();
		RepositoryLogFileIndex repositoryLogFileIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(RepositoryLogFileIndex.class,
				null);

		// Merge commits are excluded so that files arriving only through merges into the source
		// branch are not counted as changed by it.
		List<ParentedCommitDescriptor> commitsWithoutMerges = CollectionUtils.filter(mergeBase.getAncestorsOfSource(),
				commit -> !commit.isMergeCommit());
		List<RepositoryLogFileEntry> entries = repositoryLogFileIndex.getEntriesByCommits(filterCodeCommits(commitsWithoutMerges, serviceInfo));

		for (RepositoryLogFileEntry entry : entries) {
			// A file deleted by one commit but modified by another still gets in through the other
			// commit's entry.
			if (entry.isDeleted()) {
				// Deleted files are skipped.
				continue;
			}
			uniformPaths.add(entry.getUniformPath());
		}
		return uniformPaths;
	}

	private static List<CommitDescriptor> filterCodeCommits(List<ParentedCommitDescriptor> commits,
			IMelnevoServiceInfo serviceInfo) throws StorageException {
		RepositoryLogIndex logIndex =
				serviceInfo.getProjectStorageSystem().openProjectIndex(RepositoryLogIndex.class, null);
		// The log entries are matched to the commits by position, so index i refers to the same
		// commit in both lists.
		List<RepositoryLogEntry> logEntries = logIndex.getEntries(commits);

		List<CommitDescriptor> result = new ArrayList<>();
		for (int i = 0; i < commits.size(); i++) {
			// A commit without a log entry is dropped with a warning instead of failing the
			// request. Commits whose types lack CODE_COMMIT are dropped silently.
			if (logEntries.get(i) == null) {
				LOGGER.warn("No log entry found for commit " + commits.get(i));
			} else if (logEntries.get(i).getCommitTypes().contains(ECommitType.CODE_COMMIT)) {
				result.add(commits.get(i));
			}
		}
		return result;
	}

	@Override
	protected String getTgaRequestPrefix() {
		// Prefix text that identifies this request type.
		return "Test gap data for merge request";
	}
}
