package com.melnevo.index.repository.artifact_store;

import com.melnevo.index.repository.artifact_store.ERevisionInterpretationFactory.IRevisionInterpretation;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Alternative to {@link ConnectorRevisionInterpretation} that looks up revisions in the given foreign commit tree
 * regardless of the branch name, by iterating over all nodes once and inserting them with their revisions into a map.
 */
public class GitConnectorRevisionInterpretation implements IRevisionInterpretation {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ICommitTree foreignCommitTree;

    private Map<String, CommitDescriptor> commitsByRevision = null;

    /**
     * @param foreignCommitTree commit tree of the revisions which are looked up.
     */
    public GitConnectorRevisionInterpretation(ICommitTree foreignCommitTree) {
        CCSMAssert.isNotNull(foreignCommitTree);
        this.foreignCommitTree = foreignCommitTree;
    }


    /**
     * Builds the map once, on first use, and reuses it afterwards. The lazy setup is not
     * synchronized.
     */
    private Map<String, CommitDescriptor> getCommitsByRevisionLazy() {
        if (commitsByRevision != null) {
			return commitsByRevision;
        }
        commitsByRevision = new HashMap<>();
        foreignCommitTree.getAllNodes().forEach(node -> {
            CommitTreeRevision commitTreeRevision = node.getRevision();
            // If two nodes share a revision string, the last one visited wins. The branch stored
            // is the node's own, not the one requested.
            commitsByRevision.put(commitTreeRevision.getRevision(), new CommitDescriptor(commitTreeRevision.getBranchName(), node.getOriginalTimestamp()));
        });
        return commitsByRevision;
    }

    @Override
    public Optional<CommitDescriptor> interpretRevision(String revision, String branchName) {
        // The requested branch is ignored for the lookup and is used only in the log message.
        CommitDescriptor commit = getCommitsByRevisionLazy().get(revision);
        if (commit == null) {
            LOGGER.info(
                    "Revision {} not contained in foreign commit tree. Can happen if the revision is outside the analysis scope of the connector or was labeled to a branch other than {}.",
                    revision, branchName);
            return Optional.empty();
        }
        return Optional.of(commit);
    }

}
