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
 * Allows to rename and remove branches from external analysis session index.
 *
 * To modify the external analysis session index of a backup you need to specify
 * different modes: remove a whole branch or changing a branch name.
 *
 * The remove mode especially brings the ability to delete erroneous uploads with wrong
 * branch / timestamp configurations. The necessary steps to remove complete branches
 * are: 1. Run the tool with the "delete" flag for the branch with the faulty upload.
 * This will drop all upload sessions of that branch from the session index.
 *
 * @see StoreModifierBase for more information.
 */
public class ExternalAnalysisChangeBranchInSessionIndex extends StoreModifierBase {

	/** The mappings from old to new branch name. */
	private final Map<String, String> branchMappings = new HashMap<>();

	/** The branches that will be deleted */
	private final List<String> branchesToDelete = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	protected void modifyStore(CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> branchCommits) throws StorageException {
		// Running with neither option would only copy the index, so it exits instead.
		exitIfTrue(branchMappings.size() == 0 && branchesToDelete.size() == 0,
				"No branch mappings for renaming or branches to delete provided!");

		ExternalAnalysisImportSessionIndex inputIndex = new ExternalAnalysisImportSessionIndex(inputStore);
		ExternalAnalysisImportSessionIndex outputIndex = new ExternalAnalysisImportSessionIndex(outputStore);

		List<String> sessionIds = inputIndex.getAllSessionIds();
		int total = sessionIds.size();
		int count = 1;

		for (String id : sessionIds) {
			Optional<ExternalAnalysisSessionInfo> opt = inputIndex.getSessionInfo(id);

			// Sessions without stored info are skipped and dropped from the output, and they are
			// not counted in the progress.
			if (!opt.isPresent()) {
				continue;
			}

			ExternalAnalysisSessionInfo info = opt.get();
			String branchName = info.getCommit().getBranchName();
			// Both the uniform paths and imports info are needed, so they have to be get here.
			// Otherwise we are not able to write the import infos to the output store.
			List<String> paths = inputIndex.getUniformPathsInSession(info);
			Map<String, ExternalAnalysisImportInfos> importInfos = inputIndex.getImportInfos(info, paths);

			// A branch both deleted and renamed is deleted, since the delete check comes first.
			if (branchesToDelete.contains(branchName)) {
				// Do not write value to the outputIndex
				logProgress(count++, total, "Removing upload to " + branchName);
				continue;
			} else if (branchMappings.containsKey(branchName)) {
				String newBranchName = branchMappings.get(branchName);
				logProgress(count++, total, branchName + " -> " + newBranchName);
				// The renamed session keeps its id, user, message, partition and timestamps; only
				// the branch in the commit changes.
				outputIndex.insertImportInfos(createInfoWithNewBranch(info, newBranchName), importInfos.values());
			} else {
				// Unchanged sessions are copied silently but still counted, so the progress
				// numbers stay aligned with the total.
				count++;
				outputIndex.insertImportInfos(info, importInfos.values());
			}
		}
	}

	private static void logProgress(int count, int total, String message) {
		System.out.println(String.format("(%s/%s) %s", count, total, message));
	}

	/** Creates a commit info with a different branch name but the timestamp stays the same */
	private static ExternalAnalysisSessionInfo createInfoWithNewBranch(ExternalAnalysisSessionInfo info, String branch)
			throws StorageException {
		// Only branch and timestamp are carried into the new commit descriptor.
		CommitDescriptor newCommit = new CommitDescriptor(branch, info.getCommit().getTimestamp());
		return new ExternalAnalysisSessionInfo(info.getSessionId(), newCommit, info.getUsername(), info.getMessage(),
				info.getPartition(), info.shouldMoveUploadToLastCommit(), info.getUploadTimestamp());
	}

	/** Main method; parses commandline arguments and executes tool. */
	public static void main(String[] args) {
		LoggingUtils.initLogger();
		execute(ExternalAnalysisChangeBranchInSessionIndex::new, args);
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangedStoreName() {
		return "external-analysis-session";
	}

	/** Set a branch mapping with the old and new name */
	@Option(shortName = 'c', longName = "change", description = ""
			+ "Mappings for changing the branches. Format is old_branch:new_branch")
	public void addBranchMapping(String remapping) {
		// Splits on every colon, so a branch name containing ':' makes the length differ from 2
		// and ends the program.
		String[] split = remapping.split(":");
		if (split.length == 2) {
			branchMappings.put(split[0], split[1]);
		} else {
			String warning = String.format(
					"Incorrect branch mapping: \"%s\". Must be in the format: old_branch:new_branch",
					remapping);

			exitIfTrue(true, warning);
		}
	}

	/** Set the branch that will be deleted */
	@Option(shortName = 'd', longName = "delete", description = "Delete uploads based on the given branch")
	public void addBranchDeletion(String branch) {
		// Duplicates are harmless because only membership is checked.
		branchesToDelete.add(branch);
	}
}
