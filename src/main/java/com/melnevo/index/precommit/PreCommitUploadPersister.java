/*
 * Records one pre-commit upload per commit tree node in the project indexes. For each node, the
 * upload is read from the staging index. Its new and changed files are then stored as token
 * element contents, and every added, changed or deleted path gets a history entry, a repository
 * change entry and a log file entry. Deleted paths are also removed from the token element index.
 * The overridden getters give the base class the pre-commit commit tree, its delta, the staging
 * branching layer, the repository id "precommit" and the commit type.
 */
package com.melnevo.index.precommit;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.external.update.ExternalUploadPersisterBase;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterMappingSupport;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Persister for pre-commit analysis information.
 */
public class PreCommitUploadPersister extends ExternalUploadPersisterBase<PreCommitUploadCommit> {

	/**
	 * Gets the contents of added and edited files, and loses the deleted paths, in
	 * processCommitForNode.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BasicTokenElementIndex basicElementIndex;

	/**
	 * Collects the change entries of every upload and also has the whole pre-commit commit tree
	 * merged into it.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ProjectRepositoryChangeIndex projectRepositoryChangeIndex;

	/**
	 * Handed to the base class through getExternalUploadBranchingLayer; createExternalUploadIndex
	 * builds the matching staging index over a store.
	 */
	@BranchingLayerAccess(PreCommitUploadStagingIndex.class)
	private IBranchingLayer preCommitUploadStagingBranchingLayer;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "precommit-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	/**
	 * Delta of the same named commit tree index that commitTreeIndex reads, returned to the base
	 * class by getCommitTreeDelta.
	 */
	@DeltaSource(value = CommitTreeIndex.class, indexName = "precommit-commit-tree")
	private KeyDelta commitTreeDelta;

	@Override
	protected KeyDelta getCommitTreeDelta() {
		return commitTreeDelta;
	}

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		// Nodes are handled one at a time in list order; a StorageException on one node ends the
		// loop, so later nodes are not processed.
		for (ICommitTreeNode node : commitTreeNodes) {
			processCommitForNode(node);
		}
	}

	private void processCommitForNode(ICommitTreeNode commitTreeNode) throws StorageException {
		// Read again for each node; used by insertFiles to pick each file's language from its name
		// and content.
		Set<ELanguage> configuredLanguages = AnalysisProfileUtils.getSupportedLanguages(projectMetaIndex);
		PreCommitUploadCommit uploadInfo = getExternalUploadIndex(commitTreeNode)
				.getCommitInfo();
		PairList<String, BasicTokenElementInfo> contentValues = new PairList<>();
		PairList<String, ElementHistoryEntry> historyValues = new PairList<>();
		List<RepositoryChangeEntry> changeEntries = new ArrayList<>();
		List<RepositoryLogFileEntry> repositoryLogFileEntries = new ArrayList<>();
		// Adds run before edits and both append to the same four lists, so a path listed in both
		// gets an ADD entry followed by an EDIT entry.
		insertFiles(uploadInfo, contentValues, historyValues, changeEntries, repositoryLogFileEntries,
				ERepositoryChangeType.ADD, uploadInfo.getNewFiles(), configuredLanguages);
		insertFiles(uploadInfo, contentValues, historyValues, changeEntries, repositoryLogFileEntries,
				ERepositoryChangeType.EDIT, uploadInfo.getChangedFiles(), configuredLanguages);
		// Contents are written before handleDeletions removes the deleted paths, so a path that is
		// both added and deleted ends up without content. For example, new file a and deleted file
		// a leave no value for a.
		basicElementIndex.setValues(contentValues);
		// Appends DELETE entries after the ADD and EDIT ones, so the history and log writes below
		// include deletions.
		handleDeletions(uploadInfo, historyValues, changeEntries, repositoryLogFileEntries);
		elementHistoryIndex.setValues(historyValues);
		logFileIndex.insertEntries(repositoryLogFileEntries);
		projectRepositoryChangeIndex.addChangedFiles(changeEntries);
		// The full tree is loaded and merged for every node, not just the part for this commit.
		projectRepositoryChangeIndex.mergeCommitTree(commitTreeIndex.loadTree(), "__precommit__");
		// The revision string here comes from the scheduling commit, while change entries use the
		// upload's own commit. With 2 new, 1 changed and 3 deleted files, the counts passed are 2,
		// 1 and 3.
		writeRepositoryLogEntry(getSchedulingCommit(), "Pre-Commit Upload: ",
				PreCommitUploadChangeRetriever.toRevisionString(getSchedulingCommit()), uploadInfo.getUsername(),
				uploadInfo.getNewFiles().size(), uploadInfo.getChangedFiles().size(),
				uploadInfo.getDeletedFiles().size());
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return "precommit";
	}

	@Override
	protected ECommitType getCommitType() {
		return ECommitType.CODE_COMMIT;
	}

	@Override
	protected boolean shouldApplyCommitGranularityTransformation() {
		return false;
	}

	private void insertFiles(PreCommitUploadCommit uploadInfo,
			PairList<String, BasicTokenElementInfo> contentValues,
			PairList<String, ElementHistoryEntry> historyValues,
			List<RepositoryChangeEntry> changeEntries,
			List<RepositoryLogFileEntry> repositoryLogFileEntries,
			ERepositoryChangeType changeType,
			PairList<String, String> pathAndContent,
			Set<ELanguage> configuredLanguages) {
		// Each path gets four records: a history entry stamped with the scheduling commit, the
		// content with its detected language, a change entry for the upload's commit, and a log
		// file entry whose flag is false (handleDeletions sets it true).
		pathAndContent.forEach((uniformPath, content) -> {
			ELanguage language = RepositoryContentUpdaterMappingSupport.getLanguageFromUniformPath(configuredLanguages,
					UniformPathUtils.getElementName(uniformPath), content);
			ElementHistoryEntry historyEntry = new ElementHistoryEntry(changeType, getSchedulingCommit());
			historyValues.add(uniformPath, historyEntry);
			// The two lists start empty.
			contentValues.add(uniformPath, new BasicTokenElementInfo(uniformPath, language, content,
					CollectionUtils.emptyList(), CollectionUtils.emptyList()));
			changeEntries.add(new RepositoryChangeEntry(uniformPath,
					PreCommitUploadChangeRetriever.toRevisionString(uploadInfo.getCommit()), changeType,
					uploadInfo.getCommit()));
			repositoryLogFileEntries.add(new RepositoryLogFileEntry(getSchedulingCommit(), uniformPath, false));
		});
	}

	private void handleDeletions(PreCommitUploadCommit uploadInfo,
			PairList<String, ElementHistoryEntry> historyValues,
			List<RepositoryChangeEntry> changeEntries,
			List<RepositoryLogFileEntry> repositoryLogFileEntries)
			throws StorageException {
		// Deleted paths get history, change and log entries only, with no content value, and their
		// log flag is true.
		for (String deletedPath : uploadInfo.getDeletedFiles()) {
			historyValues
					.add(deletedPath, new ElementHistoryEntry(ERepositoryChangeType.DELETE, getSchedulingCommit()));
			changeEntries.add(new RepositoryChangeEntry(deletedPath,
					PreCommitUploadChangeRetriever.toRevisionString(uploadInfo.getCommit()),
					ERepositoryChangeType.DELETE, uploadInfo.getCommit()));
			repositoryLogFileEntries.add(new RepositoryLogFileEntry(getSchedulingCommit(), deletedPath, true));
		}
		// One batch removal after the loop. It runs after the caller has already set the added and
		// edited contents.
		basicElementIndex.removeValues(uploadInfo.getDeletedFiles());
	}

	@Override
	protected IBranchingLayer getExternalUploadBranchingLayer() {
		return preCommitUploadStagingBranchingLayer;
	}

	@Override
	protected PreCommitUploadStagingIndex createExternalUploadIndex(IStore store) {
		return new PreCommitUploadStagingIndex(store);
	}
}
