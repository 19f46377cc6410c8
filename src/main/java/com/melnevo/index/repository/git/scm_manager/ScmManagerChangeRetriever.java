/*
 * Provides the base change retriever with a repository connection and identifier built from an
 * SCM-Manager connector. The connector field is a step parameter object.
 * createRepositoryConnection passes the base class's profiling monitor to it, and
 * getConnectionIdentifier delegates to the same connector, so both describe one configured
 * connection.
 */
package com.melnevo.index.repository.git.scm_manager;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * {@link IRepositoryChangeRetriever} for SCM-Manager
 */
@SuppressWarnings("unused") // stepFactoryClass
public class ScmManagerChangeRetriever extends
		RepositoryChangeRetrieverBase {

	/** Connector */
	@StepParameterObject
	private final ScmManagerRepositoryConnector connector = new ScmManagerRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Passes the base class's profiling monitor so that work done through the connection is
		// monitored.
		return connector.createConnection(getProfilingMonitor());
	}

	@Override
	protected String getConnectionIdentifier() {
		// Taken from the same connector that creates the connection, so the identifier matches it.
		return connector.getConnectionIdentifier();
	}
	
}
