/*
 * Creates the repository connection for Artifactory change retrieval, but first checks whether the
 * configured timestamp interpretation refers to another connector. If it does and that connector's
 * commit tree is still empty, it aborts with a reschedule request so the other connector can run
 * first.
 */
package com.melnevo.index.repository.artifactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.repository.RepositoryNeedsRescheduleException;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A change retriever for an Artifactory Repository. Retrieves a list
 * of updates to given branches and performs their analysis.
 */
public class ArtifactoryChangeRetriever extends RepositoryChangeRetrieverBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The artifactory instance */
	@StepParameterObject
	private final ArtifactoryRepositoryConnector connector =
			new ArtifactoryRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection()
			throws RepositoryException, StorageException {
		// A foreign tree is needed only when an interpretation is set and names a referenced
		// connector id; a null interpretation skips the lookup.
		boolean needsForeignCommitTree = connector.repositoryInfo.timestampInterpretation != null &&
				ETimestampInterpretationFactory
						.getReferencedConnectorId(connector.repositoryInfo.timestampInterpretation).isPresent();
		if (needsForeignCommitTree) {
			CommitTree commitTree = connector.repositoryInfo.foreignCommitTreeIndex
					.loadTree();
			// An empty node list means the referenced connector has not yet filled its tree, so
			// the data this connector depends on is not yet available.
			if (commitTree.getAllNodes().isEmpty()) {
				LOGGER.warn("Artifactory was scheduled before referenced connector but needs data from this connector " +
						"first. Skipping and waiting for reschedule!");
				throw new RepositoryNeedsRescheduleException("Planned reschedule to allow other connectors to run first.");
			}
		}
		return connector.createConnection(getProfilingMonitor());
	}
}
