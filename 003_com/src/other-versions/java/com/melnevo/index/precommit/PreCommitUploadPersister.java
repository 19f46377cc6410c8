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
 * The {@link IUpdater} that persists the uploaded commit for pre-commit uploads.
 *
 * For each committed file, a {@link BasicTokenElementInfo} is added to the {@link BasicTokenElementIndex}, a
 * {@link ElementHistoryEntry} is added to the {@link ElementHistoryIndex}, a {@link RepositoryChangeEntry} is added to
 * the {@link ProjectRepositoryChangeIndex} and a {@link RepositoryLogFileEntry} is added to the
 * {@link RepositoryLogFileIndex}.
 * <p>
 * This updater does not use the element service indices ({@link ElementInfoIndex}, etc).
 */
public class PreCommitUploadPersister extends ExternalUploadPersisterBase<PreCommitUploadCommit> {

    /** Generate access to the basic token element index */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private BasicTokenElementIndex basicElementIndex;

    /** Generate access to the project repository change index */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private ProjectRepositoryChangeIndex projectRepositoryChangeIndex;

    /**
     * Generate access to the branching layer that contains the pre-commit uploads
     */
    @BranchingLayerAccess(PreCommitUploadStagingIndex.class)
    private IBranchingLayer preCommitUploadStagingBranchingLayer;

    /** Generate access to the pre-commit commit tree index */
    @IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "precommit-commit-tree")
    private CommitTreeIndex commitTreeIndex;

    /** Generate access to the commit tree delta index */
    @DeltaSource(value = CommitTreeIndex.class, indexName = "precommit-commit-tree")
    private KeyDelta commitTreeDelta;

    /** {@inheritDoc} */
    @Override
    protected KeyDelta getCommitTreeDelta() {
        return commitTreeDelta;
    }

    /** {@inheritDoc} */
    @Override
    protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
        // Nodes are handled one after another in the given order; a storage failure stops the
        // remaining nodes.
        for (ICommitTreeNode node : commitTreeNodes) {
            processCommitForNode(node);
        }
    }

    /**
     * This method consumes the commit tree node and the external upload information for the commit to be scheduled.
     *
     * For each changed file, it inserts the following information:
     * <ul>
     * <li>BasicTokenElementInfo
     * <li>RepositoryChangeEntry
     * <li>ElementHistoryEntry
     * <li>RepositoryLogFileEntry
     * </ul>
     */
    private void processCommitForNode(ICommitTreeNode commitTreeNode) throws StorageException {

        // Languages come from the project's analysis profile, so a file whose type is not
        // configured is still stored, with whatever language the mapping returns for it.
        Set<ELanguage> configuredLanguages = AnalysisProfileUtils.getSupportedLanguages(projectMetaIndex);

        PreCommitUploadCommit uploadInfo = (PreCommitUploadCommit) getExternalUploadIndex(commitTreeNode)
                .getCommitInfo();

        PairList<String, BasicTokenElementInfo> contentValues = new PairList<>();
        PairList<String, ElementHistoryEntry> historyValues = new PairList<>();
        List<RepositoryChangeEntry> changeEntries = new ArrayList<>();
        List<RepositoryLogFileEntry> repositoryLogFileEntries = new ArrayList<>();

        // Additions go in before edits; both use the same lists, so a path listed in both would
        // appear twice, with the edit last.
        insertFiles(uploadInfo, contentValues, historyValues, changeEntries, repositoryLogFileEntries,
                ERepositoryChangeType.ADD, uploadInfo.getNewFiles(), configuredLanguages);
        insertFiles(uploadInfo, contentValues, historyValues, changeEntries, repositoryLogFileEntries,
                ERepositoryChangeType.EDIT, uploadInfo.getChangedFiles(), configuredLanguages);

        // Content is written before deletions run so the removal below applies to the index after
        // this upload's new and changed files are in it.
        basicElementIndex.setValues(contentValues);

        // Deletions add history, change and log entries to the same lists, so all kinds are
        // written together in the three calls that follow.
        handleDeletions(uploadInfo, historyValues, changeEntries, repositoryLogFileEntries);

        elementHistoryIndex.setValues(historyValues);
        logFileIndex.insertEntries(repositoryLogFileEntries);
        projectRepositoryChangeIndex.addChangedFiles(changeEntries);

        // The whole pre-commit tree is merged on every commit processed, not just the node at
        // hand.
        projectRepositoryChangeIndex.mergeCommitTree(commitTreeIndex.loadTree(), "__precommit__");

        // The log entry counts files per kind from the upload info, not from the entries built
        // above.
        writeRepositoryLogEntry(getSchedulingCommit(), PreCommitUploadChangeRetriever.REVISION_PREFIX,
                PreCommitUploadChangeRetriever.toRevisionString(getSchedulingCommit()), uploadInfo.getUsername(),
                uploadInfo.getNewFiles().size(), uploadInfo.getChangedFiles().size(), uploadInfo.getDeletedFiles().size());
    }

    /** {@inheritDoc} */
    @Override
    protected CommitTreeIndex getCommitTreeIndex() {
        return commitTreeIndex;
    }

    /** {@inheritDoc} */
    @Override
    protected String getRepositoryIdentifier() {
        return PreCommitUploadChangeRetriever.REPOSITORY_IDENTIFIER;
    }

    /** {@inheritDoc} */
    @Override
    protected ECommitType getCommitType() {
        return ECommitType.CODE_COMMIT;
    }

    /** {@inheritDoc} */
    @Override
    protected List<ICommitTreeNode> compensateForGranularityTransformation(List<ICommitTreeNode> nodes) {
        // Pre-commit uploads arrive one commit per node, so the node list is passed through
        // unchanged.
        return nodes;
    }

    /**
     * Inserts the content for files of type addedOrEdited into the given value lists.
     * <p>
     * The keys are uniform paths and the values are the file content.
     */
    private void insertFiles(PreCommitUploadCommit uploadInfo,
                             PairList<String, BasicTokenElementInfo> contentValues,
                             PairList<String, ElementHistoryEntry> historyValues,
                             List<RepositoryChangeEntry> changeEntries,
                             List<RepositoryLogFileEntry> repositoryLogFileEntries,
                             ERepositoryChangeType changeType,
                             PairList<String, String> pathAndContent,
                             Set<ELanguage> configuredLanguages) {
        pathAndContent.forEach((uniformPath, content) -> {
            ELanguage language = RepositoryContentUpdaterMappingSupport.getLanguageFromUniformPath(configuredLanguages,
                    UniformPathUtils.getElementName(uniformPath), content);

            historyValues.add(uniformPath, new ElementHistoryEntry(changeType, getSchedulingCommit()));
            // Each file is stored with empty token and finding lists; only path, language and
            // content are kept.
            contentValues.add(uniformPath, new BasicTokenElementInfo(uniformPath,
                    language, content, CollectionUtils.emptyList(), CollectionUtils.emptyList()));

            // Change entries name the upload's own commit and revision, while history and log
            // entries use the scheduling commit.
            changeEntries.add(new RepositoryChangeEntry(uniformPath,
                    PreCommitUploadChangeRetriever.toRevisionString(uploadInfo.getCommit()),
                    changeType, uploadInfo.getCommit()));

            repositoryLogFileEntries.add(new RepositoryLogFileEntry(getSchedulingCommit(), uniformPath, false));
        });
    }

    /**
     * Adds deletion entries for the deleted files to the given lists and removes these files from the basic token
     * element index.
     */
    private void handleDeletions(PreCommitUploadCommit uploadInfo,
                                 PairList<String, ElementHistoryEntry> historyValues,
                                 List<RepositoryChangeEntry> changeEntries,
                                 List<RepositoryLogFileEntry> repositoryLogFileEntries) throws StorageException {
        for (String deletedPath : uploadInfo.getDeletedFiles()) {
            historyValues.add(deletedPath, new ElementHistoryEntry(ERepositoryChangeType.DELETE, getSchedulingCommit()));
            changeEntries.add(new RepositoryChangeEntry(deletedPath,
                    PreCommitUploadChangeRetriever.toRevisionString(uploadInfo.getCommit()),
                    ERepositoryChangeType.DELETE, uploadInfo.getCommit()));
            repositoryLogFileEntries.add(new RepositoryLogFileEntry(getSchedulingCommit(), deletedPath, true));
        }

        // Removal happens after the entries are built so that every deleted path still gets its
        // history, change and log record.
        basicElementIndex.removeValues(uploadInfo.getDeletedFiles());
    }

    /** {@inheritDoc} */
    @Override
    protected IBranchingLayer getExternalUploadBranchingLayer() {
        return preCommitUploadStagingBranchingLayer;
    }

    /** {@inheritDoc} */
    @Override
    protected PreCommitUploadStagingIndex createExternalUploadIndex(IStore store) {
        return new PreCommitUploadStagingIndex(store);
    }
}
