/*
 * Change-retrieval step for Artifactory that prepares its shared connector and opens a connection
 * through it. If the timestamp interpretation references another connector, it first loads that
 * connector's commit tree. It asks to be rescheduled when that tree has no nodes, so the other
 * connector can run first. It then copies the project configuration from the project meta index
 * into the connector and creates the connection with the profiling monitor.
 */
package com.melnevo.index.repository.artifactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.repository.RepositoryNeedsRescheduleException;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/** Repository change retriever that reads changes from Artifactory */
public class ArtifactoryChangeRetriever extends RepositoryChangeRetrieverBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The {@link ArtifactoryRepositoryConnector} for the given connector. */
	@StepParameterObject
	private final ArtifactoryRepositoryConnector connector = new ArtifactoryRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException, StorageException {
		// The null check comes first, so a missing interpretation skips the foreign commit tree
		// entirely and goes straight to the configuration.
		boolean needsForeignCommitTree = connector.repositoryInfo.timestampInterpretation != null && ERevisionInterpretationFactory
				.getReferencedConnectorId(connector.repositoryInfo.timestampInterpretation).isPresent();
		if (needsForeignCommitTree) {
			CommitTree commitTree = connector.repositoryInfo.foreignCommitTreeIndex.loadTree();
			if (commitTree.getAllNodes().isEmpty()) {
				LOGGER.warn(
						"Artifactory was scheduled before referenced connector but needs data from this connector first. Skipping and waiting for reschedule!");
				// Throwing here stops connection creation before the project configuration is set,
				// so a rescheduled run repeats the whole check.
				throw new RepositoryNeedsRescheduleException(
						"Planned reschedule to allow other connectors to run first.");
			}
		}

		// The configuration is read anew from the project meta index each time a connection is
		// created.
		connector.repositoryInfo
				.setProjectConfiguration(projectMetaIndex.getValue(ProjectConfiguration.class));

		return connector.createConnection(getProfilingMonitor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getConnectionIdentifier();
	}

}
