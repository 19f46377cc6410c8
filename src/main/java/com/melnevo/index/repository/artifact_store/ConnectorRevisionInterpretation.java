/*
 * Resolves a revision to a commit timestamp by looking up the exact revision-and-branch pair in a
 * foreign commit tree given at construction. Nothing is fetched here: every answer comes from that
 * tree.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.index.repository.artifact_store.ERevisionInterpretationFactory.IRevisionInterpretation;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Looks up foreign commit tree in given ICommitTree.
 */
public class ConnectorRevisionInterpretation implements IRevisionInterpretation {

	private static final Logger LOGGER = LogManager.getLogger();
	private final ICommitTree foreignCommitTree;

	/**
	 * Looks up foreign commit tree in given ICommitTree.
	 * 
	 * @param foreignCommitTree commit tree of the revisions which are looked up.
	 */
	public ConnectorRevisionInterpretation(ICommitTree foreignCommitTree) {
		// Fails early on a null tree, since every lookup dereferences it.
		CCSMAssert.isNotNull(foreignCommitTree);
		this.foreignCommitTree = foreignCommitTree;
	}
	@Override
	public Optional<CommitDescriptor> interpretRevision(String revision, String branchName) {
		// The branch name is part of the key, so the same revision recorded under a different
		// branch is not found.
		ICommitTreeNode node = foreignCommitTree.getNodeByRevision(new CommitTreeRevision(revision, branchName));
		// A miss is logged at info level and yields empty rather than throwing, so the caller gets
		// no timestamp for that revision.
		if (node == null) {
			LOGGER.info(
					"Revision {} not contained in foreign commit tree. Can happen if the revision is outside the analysis scope of the connector or was labeled to a branch other than {}.",
					revision, branchName);
			return Optional.empty();
		}
		// An adjusted timestamp wins over the original when the node has one; e.g. original 1000
		// with adjusted 1200 gives 1200, and with no adjustment gives 1000.
		return Optional
				.of(new CommitDescriptor(branchName, node.getAdjustedTimestamp().orElse(node.getOriginalTimestamp())));
	}
}
