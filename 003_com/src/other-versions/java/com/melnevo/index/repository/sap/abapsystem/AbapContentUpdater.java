/*
 * Gives the base content-update step a repository connection from an ABAP connector held in its
 * own field, filled as a step parameter object. Both hooks delegate to that one connector.
 */
package com.melnevo.index.repository.sap.abapsystem;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Updates checked out Git changes of {@link AbapRepositoryConnector}
 */
public class AbapContentUpdater extends RepositoryContentUpdaterBase {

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
