/*
 * Gives the base change-retrieval step a repository connection built by an ABAP connector held in
 * its own field, which is filled as a step parameter object. Both hooks delegate to that one
 * connector.
 */
package com.melnevo.index.repository.sap.abapsystem;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Retrieves the changes from {@link AbapRepositoryConnector}
 */
public class AbapChangeRetriever extends RepositoryChangeRetrieverBase {

	/** The connector used to create the repository connection. */
	@StepParameterObject
	private final AbapRepositoryConnector connector = new AbapRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Passes the base step's profiling monitor so the connector's work is recorded under this
		// step.
		return connector.createConnection(getProfilingMonitor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getConnectionIdentifier();
	}
}
