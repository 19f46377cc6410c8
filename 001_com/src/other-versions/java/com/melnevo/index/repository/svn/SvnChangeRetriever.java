package com.melnevo.index.repository.svn;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Change retriever for Subversion */
public class SvnChangeRetriever extends RepositoryChangeRetrieverBase {

    /**
     * {@link SVNRepositoryConnector} with the parameters to use for creating the repository
     * connection.
     */
    @StepParameterObject
    private final SVNRepositoryConnector connector = new SVNRepositoryConnector();

    /** {@inheritDoc} */
    @Override
    protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
        // Connection settings come from the nested connector's step parameters, so this step
        // accepts the same options as the connector.
        return connector.createConnection(getProfilingMonitor());
    }

}
