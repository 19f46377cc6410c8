// Stand-in for the host engine's org.solmerio.engine.service.permissions.PermissionIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.service.permissions;

import java.util.HashMap;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;

/**
 * Holds the role assignments of the instances of basic permission scopes (e.g. of one analysis profile): under the
 * key "scope/instance", the role name of each group by group name.
 */
@Index(name = "permissions", options = EStorageOption.BACKUP)
public class PermissionIndex extends SerializationBasedValueIndex<HashMap<String, String>> implements IGlobalIndex {

	/** Creates the index on the given store. */
	public PermissionIndex(IStore store) {
		super(store);
	}

	/** Gives the groups of the changes their roles for the instance of the scope. */
	public void changeBasicRoleAssignments(EBasicPermissionScope scope, String instance, RoleChange... changes)
			throws StorageException {
		String key = scope.name() + "/" + instance;
		HashMap<String, String> assignments = getValue(key);
		if (assignments == null) {
			assignments = new HashMap<>();
		}
		for (RoleChange change : changes) {
			assignments.put(change.getGroupName(), change.getRoleName());
		}
		setValue(key, assignments);
	}
}
