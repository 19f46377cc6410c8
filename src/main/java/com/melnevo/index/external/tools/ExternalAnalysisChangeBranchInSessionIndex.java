/*
 * Copies the external-analysis session store into an output store, session by session. Sessions on
 * a branch listed for deletion are dropped, and sessions on a mapped branch are rewritten onto the
 * new branch. All other sessions are copied as they are. Mappings and deletions are collected from
 * repeatable command-line options before modifyStore runs, and at least one mapping is required.
 * Each session's import infos are read once from the input index and inserted into the output
 * index under the original or the rebranched session info. Sessions without stored info are left
 * out of the output.
 */
package com.melnevo.index.external.tools;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.options.Option;

/**
 * A tool for moving uploads to the same commit from one branch to another.
 */
public class ExternalAnalysisChangeBranchInSessionIndex extends StoreModifierBase {

	/**
	 * The mappings from the branch to move to another branch. Key = current branch, Value = new branch
	 */
	private final Map<String, String> branchMappings = new HashMap<>();

	/**
	 * The branches where uploads should be deleted.
	 */
	private final List<String> branchesToDelete = new ArrayList<>();

	@Override
	protected void modifyStore(CompressingStore inputStore, CompressingStore outputStore,
							   Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException {
		// Deletions alone are not enough: the run stops unless at least one old:new mapping was
		// given.
		exitIfTrue(branchMappings.size() == 0, "No branch mappings for renaming provided!");

		ExternalAnalysisImportSessionIndex inputIndex = new ExternalAnalysisImportSessionIndex(inputStore);
		ExternalAnalysisImportSessionIndex outputIndex = new ExternalAnalysisImportSessionIndex(outputStore);

		List<String> sessionIds = inputIndex.getAllSessionIds();
		int total = sessionIds.size();
		// The total counts every session id, but sessions without info never advance the counter.
		// With three sessions where the second lacks info, the log shows (1/3) and then (2/3).
		int count = 1;
		for (String id : sessionIds) {
			Optional<ExternalAnalysisSessionInfo> opt = inputIndex.getSessionInfo(id);
			if (!opt.isPresent()) {
				// sessions without session info are skipped
				continue;
			}
			ExternalAnalysisSessionInfo info = opt.get();
			String branchName = info.getCommit().getBranchName();

			List<String> paths = inputIndex.getUniformPathsInSession(info);
			Map<String, ExternalAnalysisImportInfos> importInfos = inputIndex.getImportInfos(info, paths);
			// Deletion is checked first, so a branch that is both mapped and listed for deletion
			// is removed. Removed sessions are simply never written to the output index.
			if (branchesToDelete.contains(branchName)) {
				logProgress(count++, total, "Removing upload to " + branchName);
			} else if (branchMappings.containsKey(branchName)) {
				String newBranchName = branchMappings.get(branchName);
				logProgress(count++, total, branchName + " -> " + newBranchName);
				outputIndex.insertImportInfos(createInfoWithNewBranch(info, newBranchName), importInfos.values());
			} else {
				// Unchanged sessions are copied without a log line but still advance the counter.
				count++;
				outputIndex.insertImportInfos(info, importInfos.values());
			}
		}
	}

	private static void logProgress(int count, int total, String message) {
		printInfo(String.format("(%s/%s) %s", count, total, message));
	}

	/**
	 * Creates a copy of the given session info on the given branch.
	 */
	private static ExternalAnalysisSessionInfo createInfoWithNewBranch(ExternalAnalysisSessionInfo info,
																	   String branch) throws StorageException {
		// Only the branch changes. The commit timestamp, session id, user, message, partition,
		// move flag and upload timestamp are all carried over.
		CommitDescriptor newCommit = new CommitDescriptor(branch, info.getCommit().getTimestamp());
		return new ExternalAnalysisSessionInfo(info.getSessionId(), newCommit, info.getUsername(), info.getMessage(),
				info.getPartition(), info.shouldMoveUploadToLastCommit(), info.getUploadTimestamp());
	}

	/**
	 * Main method
	 */
	public static void main(String[] args) {
		LoggingUtils.initLogger();
		execute(ExternalAnalysisChangeBranchInSessionIndex::new, args);
	}

	/**
	 * Name of the session index
	 */
	@Override
	protected String getChangedStoreName() {
		return "external-analysis-session";
	}

	/**
	 * Option for the branch mapping
	 */
	@Option(shortName = 'c', longName = "change",
			description = "Mappings for changing the branches. Format is old_branch:new_branch")
	public void addBranchMapping(String remapping) {
		// "feature:main" maps feature to main. "main", "a:b:c" and "main:" do not give exactly two
		// parts, because split drops trailing empty strings, so the run ends. A later mapping for
		// the same old branch replaces the earlier one.
		String[] split = remapping.split(":");
		if (split.length == 2) {
			branchMappings.put(split[0], split[1]);
		} else {
			String warning = String.format("Incorrect branch mapping: \"%s\". Must be in the format: old_branch:new_branch", remapping);
			exitIfTrue(true, warning);
		}

	}

	/**
	 * Option for the deletions of branch uploads
	 */
	@Option(shortName = 'd', longName = "delete", description = "Delete uploads based on the given branch")
	public void addBranchDeletion(String branch) {
		// Listing the same branch twice is harmless, since the list is only used for a contains
		// check.
		branchesToDelete.add(branch);
	}
}
