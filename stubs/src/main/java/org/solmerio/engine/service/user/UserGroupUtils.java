// Stand-in for the host engine's org.solmerio.engine.service.user.UserGroupUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.service.user;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.UserGroup;

/** Helpers for user groups. */
public class UserGroupUtils {

	/** Returns the group of the name, which is created (empty) if it does not exist. */
	public static UserGroup getOrCreateUserGroup(SchemaAwareStorageSystem globalStorageSystem, String groupName)
			throws StorageException {
		UserGroupIndex groupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class);
		UserGroup group = groupIndex.getValue(groupName);
		if (group == null) {
			group = new UserGroup(groupName);
			groupIndex.setGroup(group);
		}
		return group;
	}
}
