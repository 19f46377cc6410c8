/*
 * Static helpers for merge-request voting. They compute the spec-item impact delta, filter a
 * finding delta to one repository, check whether a requirements connector is configured, and find
 * the log entry for a commit. Both path-filtering methods open the original-path index at the
 * source commit's branch and timestamp, wrap a view of it in a RepositoryPathMapper, and keep only
 * the paths that mapper knows. determineImpactedSpecItemDelta calls getLogEntryForCommitOrThrow to
 * learn which repository the source commit belongs to. That call can throw a StorageException when
 * no log entry is found.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.index.comments.RepositoryPathMapper;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedSpecItemsDelta;
import com.melnevo.index.requirements_tracing.merge_request.MergeRequestImpactedSpecItemsCalculator;
import com.melnevo.index.requirements_tracing.merge_request.MergeRequestImpactedSpecItemsCalculatorIndexes;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.RepositoryOriginalPathIndex;
import org.solmerio.engine.index.repository.RepositoryOriginalPathIndex.RepositoryOriginalPathView;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.FindingsSummaryInfo;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utils for Voting connectors
 */
public class VotingConnectorUtils {

	/**
	 * Determines the delta of impacted spec items in the branch since the merge
	 * base, considering only paths known in the source commit's repository.
	 */
	public static ImpactedSpecItemsDelta determineImpactedSpecItemDelta(MergeBaseInfo mergeBaseInfo,
			CommitDescriptor sourceCommit, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {

		MergeRequestImpactedSpecItemsCalculatorIndexes mergeRequestImpactedSpecItemsCalculatorIndexes = new MergeRequestImpactedSpecItemsCalculatorIndexes(
				sourceCommit, mergeBaseInfo, projectStorageSystem, globalStorageSystem);

		// When the code base has no spec-item references, an empty delta is returned at once, and
		// neither the repository log nor the path index is read.
		if (!mergeRequestImpactedSpecItemsCalculatorIndexes.specItemReferencesPresentInCodeBase()) {
			return new ImpactedSpecItemsDelta();
		}

		// These are the per-file log entries of the commits in the merge request that
		// mergeBaseInfo describes, so one file can appear once for each commit that touched it.
		List<RepositoryLogFileEntry> logFileEntries = MergeRequestUtils.determineRepositoryLogFileEntriesInMergeRequest(
				projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null),
				projectStorageSystem.openProjectIndex(RepositoryLogFileIndex.class, null), mergeBaseInfo);

		// Duplicates are removed so each file is checked and passed on once; for example, entries
		// for a.java, b.java and a.java give [a.java, b.java].
		List<String> affectedUniformPaths = logFileEntries.stream().map(RepositoryLogFileEntry::getUniformPath)
				.distinct().collect(Collectors.toList());

		// A source commit without its own log entry falls back to the nearest actual commit, as
		// getLogEntryForCommitOrThrow does.
		RepositoryLogEntry sourceLogEntry = getLogEntryForCommitOrThrow(projectStorageSystem, sourceCommit);
		// Reading the index at the source commit's branch and timestamp makes the known paths
		// match the repository state at that commit, not the latest state.
		RepositoryOriginalPathIndex originalPathIndex = projectStorageSystem
				.openProjectIndex(RepositoryOriginalPathIndex.class,
						HistoryAccessOption.readTimestamp(sourceCommit.getBranchName(), sourceCommit.getTimestamp()));
		// The repository identifier comes from the resolved log entry, which may belong to an
		// earlier actual commit when the source commit has no entry of its own.
		RepositoryOriginalPathView originalPathView = originalPathIndex
				.createView(sourceLogEntry.getRepositoryIdentifier());
		RepositoryPathMapper repositoryPathMapper = new RepositoryPathMapper(originalPathView,
				new HashSet<>(affectedUniformPaths));

		// Paths the mapper does not know for this repository are dropped, so the calculator only
		// sees files of the source commit's repository.
		affectedUniformPaths.removeIf(uniformPath -> !repositoryPathMapper.isKnownPath(uniformPath));

		MergeRequestImpactedSpecItemsCalculator mergeRequestImpactedSpecItemsCalculator = new MergeRequestImpactedSpecItemsCalculator(
				mergeRequestImpactedSpecItemsCalculatorIndexes, affectedUniformPaths);

		// The calculator reuses the indexes built above together with the filtered path list.
		return mergeRequestImpactedSpecItemsCalculator.calculateDelta();
	}

	/**
	 * Tests whether a project has at least one requirements connector
	 *
	 * @param metaIndex the meta index holding the project configuration
	 * @param logger    used to log errors while reading the project configuration
	 */
	public static boolean projectHasRequirementsConnector(MetaIndex metaIndex, Logger logger) {
		// Reading the configuration can fail with a StorageException; the catch below turns that
		// into false instead of passing the error on.
		try {
			ProjectConfiguration projectConfiguration = metaIndex
					.getValue(ProjectConfiguration.class);
			// A connector counts only if its type equals the readable name of Polarion or Jira;
			// with no connectors configured, anyMatch returns false.
			return projectConfiguration.getConnectors().stream()
					.anyMatch(connector -> StringUtils.equalsOneOf(connector.getType(),
							ERequirementsManagementTool.POLARION.getReadableName(),
							ERequirementsManagementTool.JIRA.getReadableName()));
		} catch (StorageException e) {
			logger.error("Error retrieving project configuration, assuming no requirements connector exists.", e);
			return false;
		}
	}

	/**
	 * Removes findings that are not contained in the current repository and
	 * recalculates the findings summary for the remaining added findings.
	 */
	public static FindingDelta filterFindingsOfOtherRepositories(SchemaAwareStorageSystem projectStorageSystem,
			CommitDescriptor sourceCommit, FindingDelta unfilteredFindingDelta,
			FindingsCalculationInfo findingsCalculationInfo, String repositoryId) throws StorageException {
		// As in determineImpactedSpecItemDelta, the index is read at the source commit's branch
		// and timestamp, but the repository is the given repositoryId rather than one taken from a
		// log entry.
		RepositoryOriginalPathIndex originalPathIndex = projectStorageSystem.openProjectIndex(
				RepositoryOriginalPathIndex.class,
				HistoryAccessOption.readTimestamp(sourceCommit.getBranchName(), sourceCommit.getTimestamp()));
		RepositoryOriginalPathView originalPathView = originalPathIndex.createView(repositoryId);

		// Paths from all three finding lists go into one set, so a single mapper serves every list
		// and a path shared by several findings is looked up once.
		Set<String> allUniformPaths = new HashSet<>();
		allUniformPaths.addAll(CollectionUtils.map(unfilteredFindingDelta.getAddedFindings(),
				finding -> finding.getLocation().getUniformPath()));
		allUniformPaths.addAll(CollectionUtils.map(unfilteredFindingDelta.getFindingsInChangedCode(),
				finding -> finding.getLocation().getUniformPath()));
		allUniformPaths.addAll(CollectionUtils.map(unfilteredFindingDelta.getRemovedFindings(),
				finding -> finding.getLocation().getUniformPath()));

		RepositoryPathMapper repositoryPathMapper = new RepositoryPathMapper(originalPathView, allUniformPaths);

		// Each list is filtered separately, so the added, changed-code and removed findings each
		// keep their own category in the result.
		List<TrackedFinding> addedFindings = repositoryPathMapper
				.removeFindingsWithUnknownPaths(unfilteredFindingDelta.getAddedFindings());
		List<TrackedFinding> findingsInChangedCode = repositoryPathMapper
				.removeFindingsWithUnknownPaths(unfilteredFindingDelta.getFindingsInChangedCode());
		List<TrackedFinding> removedFindings = repositoryPathMapper
				.removeFindingsWithUnknownPaths(unfilteredFindingDelta.getRemovedFindings());

		// The summary is recalculated from the filtered added findings only; findings in changed
		// code and removed findings do not enter it.
		FindingsSummaryInfo findingSummary = FindingsSummaryCalculator.createFindingsSummary(addedFindings, false,
				findingsCalculationInfo);

		return FindingDelta.create(addedFindings, findingsInChangedCode, removedFindings, findingSummary);
	}

	/**
	 * Returns a log entry of the source commit. If there is no entry for the
	 * commit itself, the entry of the first actual commit before or at it is used.
	 * Throws if no entry is found.
	 */
	public static @NonNull RepositoryLogEntry getLogEntryForCommitOrThrow(SchemaAwareStorageSystem projectStorageSystem,
			CommitDescriptor sourceCommit) throws StorageException {
		RepositoryLogIndex repositoryLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		// The first lookup uses the source commit exactly as given.
		RepositoryLogEntry logEntryOfSource = repositoryLogIndex.getEntry(sourceCommit);
		if (logEntryOfSource == null) {
			CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
					.openProjectIndex(CommitDescriptorIndex.class, null);
			// The fallback runs only when the source commit itself has no log entry.
			Optional<CommitDescriptor> actualCommit = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(sourceCommit,
					0);
			if (actualCommit.isPresent()) {
				logEntryOfSource = repositoryLogIndex.getEntry(actualCommit.get());
			}
		}
		// This is reached with null when both lookups miss, including when no earlier actual
		// commit exists, so the method never returns null.
		if (logEntryOfSource == null) {
			throw new StorageException("Source commit " + sourceCommit + " was not found in repo log index");
		}
		return logEntryOfSource;
	}
}
