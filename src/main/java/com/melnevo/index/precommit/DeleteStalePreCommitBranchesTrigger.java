/*
 * Runs once per project: it collects the pre-commit branch names from the branching layer and
 * groups each branch's head commit by the user name parsed from the branch name. It then chooses
 * branches to delete and hands them to PreCommitUtils along with the project ids. Selection has
 * two passes. Branches whose head is older than the age threshold are chosen first, and the
 * remaining recent branches are then trimmed per user. Branches rejected by isPreCommit3BranchName
 * are never chosen in either pass.
 */
package com.melnevo.index.precommit;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * This trigger deletes pre-commit branches older than a given threshold (currently 7 days). Additionally, for each
 * user, only the latest specific number of pre-commit branches are kept active at a time.
 */
public class DeleteStalePreCommitBranchesTrigger extends PrivilegedTriggerBase {

	private static final long THRESHOLD_IN_MILLISECONDS_TO_DELETE_PRE_COMMIT_BRANCH = Duration.ofDays(7).toMillis();
	private static final int PRE_COMMIT_BRANCH_LIMIT_PER_USER = 10;

	@Override
	public void execute() throws Exception {
		List<ProjectInfo> projects = indexLayer.openProjectIndex().getAllProjectInfos();
		for (ProjectInfo projectInfo : projects) {
			IBranchingLayer branchingLayer = indexLayer.openProjectStorageSystem(projectInfo)
					.openBranchingLayer(PreCommitUploadStagingIndex.class);

			// Collected into a set so each branch name is looked up once, even if several commit
			// infos carry the same name.
			Set<String> preCommitBranches = CollectionUtils.mapToSet(branchingLayer.getCommitInfos(),
					BranchCommitInfo::getBranchName);

			ListMap<String, BranchCommitInfo> preCommitBranchesHeadCommitsPerUsers = new ListMap<>();
			for (String preCommitBranch : preCommitBranches) {
				String username = PreCommitUtils.extractPreCommitUserName(preCommitBranch);
				// Long.MAX_VALUE as the time bound yields the branch's latest commit, which is its
				// head.
				BranchCommitInfo headCommitForBranch = branchingLayer.getNewestCommitBeforeOrAt(preCommitBranch,
						Long.MAX_VALUE);
				// Branches without any commit are left out here, so they are never deleted.
				if (headCommitForBranch != null) {
					preCommitBranchesHeadCommitsPerUsers.add(username, headCommitForBranch);
				}
			}
			List<String> branchesToDelete = getBranchesToDelete(preCommitBranchesHeadCommitsPerUsers);
			PreCommitUtils.deletePreCommitBranches(branchingLayer, branchesToDelete, projectInfo.getInternalId(),
					projectInfo.getPrimaryPublicId(), indexLayer, "Scheduled due to pre-commit cleanup.");
		}
	}

	private static List<String> getBranchesToDelete(ListMap<String, BranchCommitInfo> preCommitBranchesHeadCommitsPerUsers) {
		List<String> result = new ArrayList<>();
		ListMap<String, BranchCommitInfo> activePreCommitBranchesHeadCommitsPerUser = new ListMap<>();
		for (String username : preCommitBranchesHeadCommitsPerUsers.getKeys()) {
			List<BranchCommitInfo> preCommitBranchesHeadCommitsForUser = preCommitBranchesHeadCommitsPerUsers.getCollection(username);
			for (BranchCommitInfo branchCommitInfo : preCommitBranchesHeadCommitsForUser) {
				String preCommitBranch = branchCommitInfo.getBranchName();
				if (!PreCommitUtils.isPreCommit3BranchName(preCommitBranch)) {
					continue;
				}
				// Cutoff is now minus 604,800,000 ms. For example, with now at 1,000,000,000 the
				// cutoff is 395,200,000, so a head at 395,199,999 is deleted while one at exactly
				// 395,200,000 stays active. The current time is read anew for each branch.
				if (branchCommitInfo.getTimestamp() < Instant.now().toEpochMilli() -
						THRESHOLD_IN_MILLISECONDS_TO_DELETE_PRE_COMMIT_BRANCH) {
					result.add(preCommitBranch);
				} else {
					activePreCommitBranchesHeadCommitsPerUser.add(username, branchCommitInfo);
				}
			}
		}
		// The limit only sees branches that survived the age check, so no branch is listed twice.
		result.addAll(getLimitPerUserExceedingPreCommitBranches(activePreCommitBranchesHeadCommitsPerUser));
		return result;
	}

	private static List<String> getLimitPerUserExceedingPreCommitBranches(ListMap<String, BranchCommitInfo> activePreCommitBranchesHeadCommitsPerUser) {
		List<String> result = new ArrayList<>();
		for (String username : activePreCommitBranchesHeadCommitsPerUser.getKeys()) {
			List<BranchCommitInfo> activePreCommitBranchesForUser = activePreCommitBranchesHeadCommitsPerUser.getCollection(username);
			// A user with exactly ten active branches loses none.
			if (activePreCommitBranchesForUser.size() > PRE_COMMIT_BRANCH_LIMIT_PER_USER) {
				// Sorts oldest first and takes the surplus from the front. For example, 13 active
				// branches give subList(0, 3), which deletes the three oldest and keeps the ten
				// newest.
				List<String> limitPerUserExceedingPreCommitBranches = activePreCommitBranchesForUser.stream()
						.sorted(Comparator.comparing(BranchCommitInfo::getTimestamp))
						.map(BranchCommitInfo::getBranchName)
						.toList()
						.subList(0, activePreCommitBranchesForUser.size() - PRE_COMMIT_BRANCH_LIMIT_PER_USER);
				result.addAll(limitPerUserExceedingPreCommitBranches);
			}
		}
		return result;
	}

}
