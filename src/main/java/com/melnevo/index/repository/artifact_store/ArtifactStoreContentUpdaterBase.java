/*
 * Creates the repository connection for artifact-store connectors. Before the connector builds the
 * connection with the profiling monitor, the project configuration is read from the project meta
 * index and placed into the connector's repository info. Subclasses supply the connector, which
 * also gives the connection identifier.
 */
package com.melnevo.index.repository.artifact_store;

import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

public abstract class ArtifactStoreContentUpdaterBase<T extends ArtifactStoreRepositoryConnectorBase> extends
        RepositoryContentUpdaterBase {

    @Override
    protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
        try {
            // This happens before createConnection, so the connection is built from info that
            // already holds the stored project configuration.
            getConnector().getRepositoryInfo().setProjectConfiguration(
                    projectMetaIndex.getValue(ProjectConfiguration.class));
        } catch (StorageException e) {
            throw new RepositoryException("Unable to load project configuration.", e);
        }
        return getConnector().createConnection(getProfilingMonitor());
    }

    @Override
    protected String getConnectionIdentifier() {
        return getConnector().getConnectionIdentifier();
    }

    protected abstract T getConnector();
}
