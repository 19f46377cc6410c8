/*
 * Plugs the ABAP connector into the shared change-retrieval base: connection creation and the
 * connection identifier are both delegated to one connector instance, and both status hooks are
 * left empty.
 */
package com.melnevo.index.repository.sap.abapsystem;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Change retriever for ABAP systems. It does not store any connector status.
 */
public class AbapChangeRetriever extends RepositoryChangeRetrieverBase {

	/**
	 * A single connector per retriever, created with the object and used by both delegating
	 * methods.
	 */
	@StepParameterObject
	private final AbapRepositoryConnector connector = new AbapRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Hands the base class's profiling monitor to the connector when opening the connection.
		return connector.createConnection(getProfilingMonitor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getConnectionIdentifier();
	}

	@Override
	protected void storeConnectorDownStatus(RepositoryException exception) throws StorageException {
		// Nothing to store.
	}

	@Override
	protected void storeConnectorUpStatus() throws StorageException {
		// Nothing to store.
	}

}
