/*
 * Binds the generic change retrieval of RepositoryChangeRetrieverBase to SVN. Both hooks the base
 * class calls, the connection and its identifier, are served by one SVNRepositoryConnector field
 * marked @StepParameterObject.
 */
package com.melnevo.index.repository.svn;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** SVN change retriever */
public class SvnChangeRetriever extends RepositoryChangeRetrieverBase {

    /**
     * SolmeRio repository access.
     */
    @StepParameterObject
    private final SVNRepositoryConnector connector = new SVNRepositoryConnector();

    /** {@inheritDoc} */
    @Override
    protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
        // This step's profiling monitor is handed to the connector along with the request.
        return connector.createConnection(getProfilingMonitor());
    }

    /** {@inheritDoc} */
    @Override
    protected String getConnectionIdentifier() {
        // Comes from the same connector that creates the connection, so the identifier and the
        // connection refer to the same repository.
        return connector.getConnectionIdentifier();
    }

}
