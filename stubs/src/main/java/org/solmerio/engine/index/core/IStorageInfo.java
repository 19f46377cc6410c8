// Stand-in for the host engine's org.solmerio.engine.index.core.IStorageInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/** Gives the project and the storage systems something (e.g. an option being validated) works on. */
public interface IStorageInfo {

	/** Returns the internal id of the project. */
	InternalProjectId getInternalId();

	/** Returns the primary public id of the project. */
	PublicProjectId getPrimaryPublicId();

	/** Returns the storage system of the project. */
	SchemaAwareStorageSystem getProjectStorageSystem();

	/** Returns the global storage system. */
	SchemaAwareStorageSystem getGlobalStorageSystem();
}
