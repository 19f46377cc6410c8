package com.melnevo.index.architecture.external;

import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType;
import com.melnevo.index.configuration.ArchitectureAnalysisConfiguration;
import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.update.ExternalUploadPersisterBase;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Persists externally uploaded architectures: the uploaded architecture files are written to the content of the
 * project (where the architecture analysis picks them up), deleted ones are removed, and each change is recorded in
 * the element history, the repository log and the {@link ArchitectureUploadAnalysisStateIndex}.
 */
public class ExternalArchitectureUploadPersister extends ExternalUploadPersisterBase<ArchitectureUploadInfo> {

	/** Prefix of the revisions of architecture uploads in the repository log. */
	private static final String REVISION_PREFIX = "architecture-upload";

	/** The branching layer of the upload index. */
	@BranchingLayerAccess(ExternalArchitectureUploadIndex.class)
	private IBranchingLayer uploadIndexBranchingLayer;

	/** The commit tree of the architecture uploads. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = ArchitectureAnalysisConfiguration.EXTERNAL_ARCHITECTURE_COMMIT_TREE_INDEX)
	private CommitTreeIndex commitTreeIndex;

	/** The new commit tree nodes. */
	@DeltaSource(value = CommitTreeIndex.class, indexName = ArchitectureAnalysisConfiguration.EXTERNAL_ARCHITECTURE_COMMIT_TREE_INDEX)
	private KeyDelta commitTreeDelta;

	/** The content of the project. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The analysis states of the uploads. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ArchitectureUploadAnalysisStateIndex analysisStateIndex;

	@Override
	protected KeyDelta getCommitTreeDelta() {
		return commitTreeDelta;
	}

	@Override
	protected boolean shouldApplyCommitGranularityTransformation() {
		return false;
	}

	@Override
	protected IBranchingLayer getExternalUploadBranchingLayer() {
		return uploadIndexBranchingLayer;
	}

	@Override
	protected ExternalUploadIndexBase<ArchitectureUploadInfo> createExternalUploadIndex(IStore store) {
		return new ExternalArchitectureUploadIndex(store);
	}

	/** Applies the uploads of the nodes in order and writes one log entry for the scheduling commit. */
	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> nodes) throws StorageException {
		// With no nodes, nothing is written and no log entry is made.
		if (nodes.isEmpty()) {
			return;
		}
		CommitDescriptor commit = getSchedulingCommit();
		// The log names the user of the first node that has an upload; later uploaders do not
		// appear.
		String user = null;
		List<String> messages = new ArrayList<>();
		Set<String> added = new LinkedHashSet<>();
		Set<String> changed = new LinkedHashSet<>();
		Set<String> deleted = new LinkedHashSet<>();

		for (ICommitTreeNode node : nodes) {
			ArchitectureUploadInfo upload = getExternalUploadIndex(node).getCommitInfo();
			// A node without commit info contributes neither a message nor any change.
			if (upload == null) {
				continue;
			}
			if (user == null) {
				user = upload.getUsername();
			}
			messages.add(upload.getMessage());

			PairList<String, TokenElementInfo> contents = new PairList<>();
			PairList<String, ElementHistoryEntry> history = new PairList<>();
			for (int i = 0; i < upload.getUniformPaths().size(); i++) {
				String uniformPath = upload.getUniformPaths().get(i);
				// Checked before this node's contents are written at the end of the node. A path
				// listed twice in one upload counts as new both times.
				boolean existed = contentIndex.containsKey(uniformPath);
				// architecture definitions are XML documents
				contents.add(uniformPath, TokenElementInfo.createWithLocalPreprocessing(uniformPath, ELanguage.XML,
						upload.getArchitectures().get(i)));
				history.add(uniformPath,
						new ElementHistoryEntry(existed ? ERepositoryChangeType.EDIT : ERepositoryChangeType.ADD, commit));
				analysisStateIndex.setValue(uniformPath, commit, EArchitectureUploadType.ADD);
				// Re-uploading a path deleted earlier in the batch takes it out of the deleted
				// set.
				deleted.remove(uniformPath);
				// A path first added earlier in the batch stays "added" even when later nodes edit
				// it, so the log counts it once.
				if (existed && !added.contains(uniformPath)) {
					changed.add(uniformPath);
				} else {
					added.add(uniformPath);
				}
			}
			// Deletions are applied after the uploads of the same node. A path both uploaded and
			// deleted in one node ends up deleted, and its DELETE state overwrites ADD.
			for (String uniformPath : upload.getDeletedArchitectures()) {
				history.add(uniformPath, new ElementHistoryEntry(ERepositoryChangeType.DELETE, commit));
				analysisStateIndex.setValue(uniformPath, commit, EArchitectureUploadType.DELETE);
				added.remove(uniformPath);
				changed.remove(uniformPath);
				deleted.add(uniformPath);
			}
			// Writing before removing makes a deletion win over an upload of the same path in this
			// node.
			contentIndex.setValues(contents);
			contentIndex.removeValues(upload.getDeletedArchitectures());
			elementHistoryIndex.setValues(history);
		}

		// No log entry is written when nothing changed, e.g. when no node had commit info.
		if (added.isEmpty() && changed.isEmpty() && deleted.isEmpty()) {
			return;
		}
		// The log message joins the messages of all uploads, one per line.
		writeRepositoryLogEntry(commit, REVISION_PREFIX, String.join("\n", messages), user, added.size(),
				changed.size(), deleted.size());
		// Added paths come before changed ones in the file entries.
		List<String> addedOrChanged = new ArrayList<>(added);
		addedOrChanged.addAll(changed);
		writeRepositoryLogFileEntries(commit, addedOrChanged, new ArrayList<>(deleted));
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return ExternalArchitectureUploadChangeRetriever.REPOSITORY_IDENTIFIER;
	}

	/** Uploaded architectures change the content of the project like a code commit. */
	@Override
	protected ECommitType getCommitType() {
		return ECommitType.CODE_COMMIT;
	}
}
