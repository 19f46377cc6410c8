// Stand-in for the host engine's org.solmerio.engine.index.shared.IOption (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.io.Serializable;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.persistence.store.StorageException;

/** A stored option (setting) of the server, a project or a user. */
public interface IOption extends Serializable {

	/** Returns an error message if the option's values are invalid, else {@code null}. */
	String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) throws StorageException;
}
