/*
 * Supplies the content-update base with connections from one ABAP connector held by this updater;
 * connection creation and the connection identifier are both delegated to it, and the down-status
 * hook does nothing.
 */
package com.melnevo.index.repository.sap.abapsystem;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Content updater for ABAP systems. It does not store any connector status.
 */
public class AbapContentUpdater extends RepositoryContentUpdaterBase {

	@StepParameterObject
	private final AbapRepositoryConnector connector = new AbapRepositoryConnector();

	@Override
	protected void storeConnectorDownStatus(String errorMessage) throws StorageException {
		// Nothing to store.
	}

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Hands the base class's profiling monitor to the connector when opening the connection.
		return connector.createConnection(getProfilingMonitor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getConnectionIdentifier();
	}

}
