/*
 * Shared base for change retrievers of artifact store connectors; subclasses supply the connector
 * and its display name. This class turns that connector into the repository connection the
 * inherited retrieval code uses. Before connecting, it checks whether the connector's timestamp
 * interpretation depends on another connector's commit tree, and defers the run while that tree is
 * still empty.
 */
package com.melnevo.index.repository.artifact_store;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.repository.RepositoryNeedsRescheduleException;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

public abstract class ArtifactStoreChangeRetrieverBase extends RepositoryChangeRetrieverBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Creates the repository connection. If the connector refers to a foreign
	 * commit tree that is still empty in its index, a reschedule is requested
	 * so the referenced connector can run first.
	 */
	@Override
	protected IRepositoryConnection createRepositoryConnection()
			throws RepositoryException, StorageException {
		// A foreign commit tree is needed only when a timestamp interpretation is set and it names
		// a referenced connector id.
		boolean needsForeignCommitTree = getConnector().getRepositoryInfo().getTimestampInterpretation() != null
				&& ERevisionInterpretationFactory
				.getReferencedConnectorId(getConnector().getRepositoryInfo().getTimestampInterpretation())
				.isPresent();
		if (needsForeignCommitTree) {
			CommitTree commitTree = getConnector().getRepositoryInfo().getForeignCommitTreeIndex().loadTree();
			if (commitTree.getAllNodes().isEmpty()) {
				LOGGER.warn(
						getConnectorName() + " was scheduled before referenced connector but needs data from this "
								+ "connector first. Skipping and waiting for reschedule!");
				// Throwing here instead of connecting lets the referenced connector fill its
				// commit tree before this connector is retried.
				throw new RepositoryNeedsRescheduleException("Planned reschedule to allow other connectors to run"
						+ " first.");
			}
		}

		// The current project configuration is put on the repository info before the connection is
		// created from it.
		this.getConnector().getRepositoryInfo()
				.setProjectConfiguration(this.projectMetaIndex.getValue(ProjectConfiguration.class));

		return this.getConnector().createConnection(getProfilingMonitor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return getConnector().getConnectionIdentifier();
	}

	protected abstract ArtifactStoreRepositoryConnectorBase getConnector();

	protected abstract String getConnectorName();
}
