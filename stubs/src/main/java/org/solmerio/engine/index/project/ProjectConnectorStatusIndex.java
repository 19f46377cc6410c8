// Stand-in for the host engine's org.solmerio.engine.index.project.ProjectConnectorStatusIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.project;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The health of the connectors of a project, by connector identifier. */
@Index(name = "connector-status")
public class ProjectConnectorStatusIndex extends SerializationBasedValueIndex<ProjectConnectorStatus>
		implements IProjectIndex {

	/** Creates the index on the given store. */
	public ProjectConnectorStatusIndex(IStore store) {
		super(store);
	}

	/** Stores the status of its connector. */
	public void setStatus(ProjectConnectorStatus status) throws StorageException {
		setValue(status.getConnectorId(), status);
	}

	/** Returns the status of the connector, or {@code null} if none is stored. */
	public ProjectConnectorStatus getStatus(String connectorId) throws StorageException {
		return getValue(connectorId);
	}
}
