package com.melnevo.index.testgap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** A step that updates the {@link MethodIssueIndex} based on changes done to commits. */
public class MethodIssueSynchronizer extends AnalysisStepBase {

	/** This index allows us to get the issues that the scheduling commit refers to. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryCommitIssueMappingIndex repositoryCommitIssueMappingIndex;

	/** The meta index, which allows us to check whether the issue connector is configured */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	/** For every method, maps the issues linked to the method. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodIssueIndex methodIssueIndex;

	/** For every method, maps the method's issues of the parent commits. */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<MethodIssueIndex> oldMethodIssueIndexes;

	/**
	 * Only needed to determine whether an added method location is "new" or moved (in which case we need to load prior
	 * issues for the moved location).
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	/**
	 * Previous-revision counterpart of methodInfoIndex; MethodInfoDelta compares both to tell
	 * moved methods from new ones.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private MethodInfoIndex oldMethodInfoIndex;

	/** The MethodInfoIndex delta. */
	@DeltaSource(MethodInfoIndex.class)
	private KeyDelta methodInfoDelta;

	/**
	 * Runs per scheduled commit. Deletions and additions are applied together in one
	 * updateMappings call so that a moved method's old location is dropped while its new location
	 * receives the inherited issues.
	 */
	@Override
	public void execute() throws StorageException {
		// Without an issue tracker or an issue CSV report mapping there are no issues to link, so
		// the index is left untouched.
		if (!isIssueConnectorConfigured()) {
			return;
		}

		// Never empty: a commit without issues yields a single NO_ISSUE entry, so changed methods
		// are still stamped with this commit's timestamp.
		List<MelnevoIssue.MelnevoIssueId> currentIssueIds = getCurrentIssueIds();
		MethodInfoDelta delta = new MethodInfoDelta(methodInfoDelta, methodInfoIndex, oldMethodInfoIndex);

		Map<MethodInfoDelta.ChangedMethod, Map<MelnevoIssue.MelnevoIssueId, Long>> addedOrChangedMethods = createNewMappingsForAddedOrChangedMethods(
				delta.getAddedOrChangedMethods(), currentIssueIds);
		methodIssueIndex.updateMappings(delta.getDeletedLocations(), addedOrChangedMethods);
	}

	private boolean isIssueConnectorConfigured() throws StorageException {
		UnmodifiableList<ConnectorConfiguration> connectors = metaIndex.getValue(ProjectConfiguration.class)
				.getConnectors();
		Set<String> issueTrackers = new HashSet<>(CollectionUtils.map(EIssueTracker.values(),
				(EIssueTracker::getReadableName)));
		for (ConnectorConfiguration connector : connectors) {
			if (issueTrackers.contains(connector.getType())) {
				return true;
			}
			// A connector that is not an issue tracker still counts if its report mapping mentions
			// the ISSUE_CSV format, since issues can then come from imported reports.
			String analysisReportMapping = connector.getOptionValue("Analysis report mapping");
			if (analysisReportMapping != null && analysisReportMapping.contains(EReportFormat.ISSUE_CSV.name())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates new mappings for the given added or changed methods. Each method inherits the issues of its predecessor
	 * methods. If the method was really changed outside of a merge commit, or is a merge conflict resolution, it is
	 * additionally associated with the issues of the current commit.
	 * <p>
	 * <b>Note:</b> This does not actually cause any writes to the {@link MethodIssueIndex} but merely creates data that
	 * needs to be written
	 */
	private Map<MethodInfoDelta.ChangedMethod, Map<MelnevoIssue.MelnevoIssueId, Long>> createNewMappingsForAddedOrChangedMethods(
			List<MethodInfoDelta.ChangedMethod> addedOrChangedMethods, List<MelnevoIssue.MelnevoIssueId> currentIssueIds)
			throws StorageException {
		Map<MethodInfoDelta.ChangedMethod, Map<MelnevoIssue.MelnevoIssueId, Long>> unionedMappings = createUnionedPredecessorMappings(
				addedOrChangedMethods);
		for (MethodInfoDelta.ChangedMethod addedOrChangedMethod : addedOrChangedMethods) {
			// Changes that merely arrive through a merge only carry over predecessor issues; a
			// merge commit adds its own issues only where it resolved a conflict.
			boolean noMergeCommitAndRealChange = !addedOrChangedMethod.isFromMergeCommit()
					&& addedOrChangedMethod.isRealChange();
			if (!addedOrChangedMethod.isMergeConflictResolution() && !noMergeCommitAndRealChange) {
				continue;
			}
			// Associate this changed method with all current issues.
			for (MelnevoIssue.MelnevoIssueId issueId : currentIssueIds) {
				// The entry is present for every method because createUnionedPredecessorMappings
				// seeds one map per method. put overwrites an inherited timestamp for the same
				// issue with the current one.
				unionedMappings.get(addedOrChangedMethod).put(issueId, getSchedulingCommit().getTimestamp());
			}
		}
		return unionedMappings;
	}

	/**
	 * For each given added or changed method, loads the issue mappings of the predecessor methods and unions them so
	 * that they become the basis to which we add mappings (for example for methods touched by the current commit).
	 */
	private Map<MethodInfoDelta.ChangedMethod, Map<MelnevoIssue.MelnevoIssueId, Long>> createUnionedPredecessorMappings(
			List<MethodInfoDelta.ChangedMethod> addedOrChangedMethods) throws StorageException {
		Map<MethodInfoDelta.ChangedMethod, Map<MelnevoIssue.MelnevoIssueId, Long>> unionedPredecessorMappings = new HashMap<>();
		for (MethodInfoDelta.ChangedMethod addedOrChangedMethod : addedOrChangedMethods) {
			// Seeding an empty map per method keeps methods with no predecessor issues in the
			// result and lets the changes below use get() without a null check.
			unionedPredecessorMappings.put(addedOrChangedMethod, new HashMap<>());
		}
		// One old index per parent revision, so a merge commit unions the issues from every parent
		// branch.
		for (int branchIndex = 0; branchIndex < oldMethodIssueIndexes.size(); branchIndex++) {
			List<MethodLocation> predecessorsOnBranch = getPredecessorsOnBranch(addedOrChangedMethods, branchIndex);
			List<Map<MelnevoIssue.MelnevoIssueId, Long>> oldMappings = oldMethodIssueIndexes.get(branchIndex)
					.getMappingsForLocations(predecessorsOnBranch);
			for (int i = 0; i < addedOrChangedMethods.size(); i++) {
				MethodInfoDelta.ChangedMethod addedOrChangedMethod = addedOrChangedMethods.get(i);
				Map<MelnevoIssue.MelnevoIssueId, Long> oldMapping = oldMappings.get(i);
				// merge never replaces the seeded map in place; mergeMappings returns a fresh map,
				// so shared old mappings are not modified.
				unionedPredecessorMappings.merge(addedOrChangedMethod, oldMapping, MethodIssueSynchronizer::mergeMappings);
			}
		}
		return unionedPredecessorMappings;
	}

	/** Gets the list of predecessor method keys for MethodInfo entries that exist on a specific branch */
	private static List<MethodLocation> getPredecessorsOnBranch(
			List<MethodInfoDelta.ChangedMethod> movedMethods, int branchIndex) {
		// Each method's predecessor list is indexed by parent branch and must have an element for
		// every entry in oldMethodIssueIndexes.
		return CollectionUtils.map(movedMethods,
				movedMethod -> movedMethod.getPredecessors().get(branchIndex));
	}

	/** Merges two issue mappings into a new one, keeping the larger timestamp for issues contained in both. */
	private static Map<MelnevoIssue.MelnevoIssueId, Long> mergeMappings(
			Map<MelnevoIssue.MelnevoIssueId, Long> mapping1, Map<MelnevoIssue.MelnevoIssueId, Long> mapping2) {
		Map<MelnevoIssue.MelnevoIssueId, Long> newMapping = new HashMap<>(mapping1);
		// For an issue present in both, the later timestamp wins: {A=100} merged with {A=250,
		// B=50} gives {A=250, B=50}.
		mapping2.forEach((key, value) -> newMapping.merge(key, value, Long::max));
		return newMapping;
	}

	/** Returns the issues of the scheduling commit, or {@link MethodIssueIndex#NO_ISSUE} if there are none. */
	private List<MelnevoIssue.MelnevoIssueId> getCurrentIssueIds() throws StorageException {
		List<MelnevoIssue.MelnevoIssueId> issuesForCurrentTimestamp = repositoryCommitIssueMappingIndex
				.getIssuesForCommit(getSchedulingCommit());
		if (CollectionUtils.isNullOrEmpty(issuesForCurrentTimestamp)) {
			return Collections.singletonList(MethodIssueIndex.NO_ISSUE);
		}

		return issuesForCurrentTimestamp;
	}
}
