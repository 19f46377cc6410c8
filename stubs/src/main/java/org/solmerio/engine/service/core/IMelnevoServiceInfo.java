// Stand-in for the host engine's org.solmerio.engine.service.core.IMelnevoServiceInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.service.core;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.service.shared.data.User;

/** What a service call runs in: the project (and its storage), the storage layers and the calling user. */
public interface IMelnevoServiceInfo {

	/** Returns the public id of the project the call is for. */
	PublicProjectId getPrimaryPublicId();

	/** Returns the internal id of the project the call is for. */
	InternalProjectId getInternalId();

	/** Returns the storage system of the project (at the commit of the call). */
	CommitResolvingStorageSystem getProjectStorageSystem();

	/** Returns the global storage system. */
	GlobalStorageSystem getGlobalStorageSystem();

	/** Returns the index layer. */
	IndexLayer getIndexLayer();

	/** Returns the calling user. */
	User getUser();
}
