/*
 * Updates the per-file ownership index for the commit being scheduled, using that commit's
 * repository log entry and its recorded file changes. execute first reads whether the commit is a
 * merge and fetches its log entry, since both feed every ownership record it builds; it stops
 * early for repositories that are not code repositories. Added and edited files get a record of
 * the current author. Moved or copied files inherit their origin path's ownership from the
 * previous revision's index plus the current author, and deleted files are removed.
 */
package com.melnevo.index.code_ownership;

import com.melnevo.index.utils.ExternalUploadUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Extracts the authors for each file for all revisions.
 * <p>
 * This analysis uses the {@link RepositoryLogFileIndex} to detect changes.
 */
public class CodeOwnershipSynchronizer extends AnalysisStepBase {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementHistoryIndex historyIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogFileIndex repositoryLogFileIndex;

	/**
	 * Declares the repository log file index as the delta source of this step.
	 */
	@DeltaSource(RepositoryLogFileIndex.class)
	private KeyDelta unusedDelta;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CodeOwnershipIndex currentOwnershipIndex;

	/**
	 * Reads ownership as of the previous revision, so moved or copied files take their origin's
	 * state from before this commit.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private CodeOwnershipIndex oldOwnershipIndex;

	/**
	 * Both fields are set at the start of execute; the helper methods below rely on them already
	 * describing the current commit.
	 */
	private boolean isMergeCommit = false;
	private RepositoryLogEntry logEntry = null;

	@Override
	public void execute() throws StorageException {
		determineMergeCommit();
		determineLogEntry();

		// Non-code repositories leave the ownership index untouched for this commit.
		if (!ExternalUploadUtils.isCodeRepository(logEntry.getRepositoryIdentifier())) {
			return;
		}

		List<RepositoryLogFileEntry> entries = repositoryLogFileIndex.getEntriesByCommit(getSchedulingCommit());

		List<RepositoryLogFileHistoryEntry> augmentedRepositoryLogFiles = RepositoryLogFileUtils
				.augmentWithHistoryInformation(entries, historyIndex);

		List<String> pathsToDelete = new ArrayList<>();
		PairList<String, CodeOwnershipData> updatedValues = new PairList<>();
		List<RepositoryLogFileHistoryEntry> movedOrcopiedEntries = new ArrayList<>();

		for (RepositoryLogFileHistoryEntry entry : augmentedRepositoryLogFiles) {
			switch (entry.getChangeType()) {
			case ADD:
			case EDIT:
				// setOrMergeValues receives CodeOwnershipData::merge as its combiner, so this
				// one-author record can be combined with earlier owners instead of replacing them.
				updatedValues.add(entry.getUniformPath(), handleAddedOrEditedFile());
				break;
			case ORIGIN_CHANGE:
				movedOrcopiedEntries.add(entry);
				break;
			case DELETE:
				pathsToDelete.add(entry.getUniformPath());
				break;
			default:
				break;
			}
		}
		updatedValues.addAll(collectOwnerShipsForCopiedOrMovedFiles(movedOrcopiedEntries));
		currentOwnershipIndex.removeValues(pathsToDelete);
		// Stored and new values for a path are combined with merge, which keeps the later
		// timestamp per author.
		currentOwnershipIndex.setOrMergeValues(updatedValues, CodeOwnershipData::merge);
	}

	private void determineLogEntry() throws StorageException {
		logEntry = repositoryLogIndex.getEntry(getSchedulingCommit());
	}

	private void determineMergeCommit() throws StorageException {
		isMergeCommit = commitDescriptorIndex.getCommit(getSchedulingCommit()).isMergeCommit();
	}

	private CodeOwnershipData handleAddedOrEditedFile() {
		return CodeOwnershipData.fromAuthor(logEntry.getAuthor(), logEntry.getTimestamp(), isMergeCommit);
	}

	/**
	 * Collects the ownership information for moved or copied files by copying
	 * the old ownership information. If we have no information we just handle
	 * the new file as a normal added/edited one.
	 */
	private PairList<String, CodeOwnershipData> collectOwnerShipsForCopiedOrMovedFiles(
			List<RepositoryLogFileHistoryEntry> movedEntries) throws StorageException {
		PairList<String, CodeOwnershipData> uniformPathsAndOwnership = new PairList<>();
		// Origin paths are looked up in one batch; the loop relies on the returned list being
		// aligned by index with movedEntries and holding null where an origin has no data.
		List<String> originPaths = CollectionUtils.map(movedEntries, ElementHistoryEntry::getOriginPath);
		List<CodeOwnershipData> ownershipDataForOrigin = oldOwnershipIndex.getValues(originPaths);

		// Built once and reused for every moved entry; merge always returns a new object, so
		// sharing it does not carry changes from one path to another.
		CodeOwnershipData ownershipDataForCurrentCommit = CodeOwnershipData.fromAuthor(logEntry.getAuthor(),
				logEntry.getTimestamp(), isMergeCommit);

		for (int i = 0; i < ownershipDataForOrigin.size(); i++) {
			CodeOwnershipData codeOwnershipData = ownershipDataForOrigin.get(i);
			String uniformPath = movedEntries.get(i).getUniformPath();
			// If data is available we copy the old and add a new committer.
			// Otherwise the new file should be handled as a normally added file
			if (codeOwnershipData == null) {
				uniformPathsAndOwnership.add(uniformPath, handleAddedOrEditedFile());
			} else {
				uniformPathsAndOwnership.add(uniformPath,
						CodeOwnershipData.merge(codeOwnershipData, ownershipDataForCurrentCommit));
			}
		}
		return uniformPathsAndOwnership;
	}
}
