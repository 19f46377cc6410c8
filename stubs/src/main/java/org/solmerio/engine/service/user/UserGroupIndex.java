// Stand-in for the host engine's org.solmerio.engine.service.user.UserGroupIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.service.user;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.UserGroup;

/** Holds the user groups by name. */
@Index(name = "user-groups", options = EStorageOption.BACKUP)
public class UserGroupIndex extends SerializationBasedValueIndex<UserGroup> implements IGlobalIndex {

	/** Creates the index on the given store. */
	public UserGroupIndex(IStore store) {
		super(store);
	}

	/** Stores the group under its name. */
	public void setGroup(UserGroup group) throws StorageException {
		setValue(group.getName(), group);
	}
}
