/*
 * Rewrites stored global role records so that every role gains the create-support-request
 * permission. migrate(key, value) passes pairs whose key lacks the "GLOBAL_ROLE#" prefix through
 * unchanged. For role records it LZ4-decompresses the value and deserializes it through
 * classNameMigrator as a V62 role. The static migrate then converts it to a V67 role, and the
 * result is serialized and recompressed under the same key. The class-name registrations made in
 * the constructor set up classNameMigrator for those deserialize and serialize calls, and
 * getVersion names V67 as the storage version this step belongs to.
 */
package com.melnevo.index.migration.permissions_v67;

import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.permissions_v62.MigratedV62EGlobalPermission;
import com.melnevo.index.migration.permissions_v62.MigratedV62GlobalRole;
import com.melnevo.index.migration.permissions_v62.MigratedV62IRole;
import com.melnevo.index.migration.permissions_v62.MigratedV62RoleBase;

import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Add new permission for Create Support Request. */
public class MigrateVersion67SupportRequestPermission implements IPointwiseStorageMigrator {

	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	private static final String GLOBAL_ROLE_CLASS_NAME = "org.solmerio.engine.service.permissions.roles.GlobalRole";

	public MigrateVersion67SupportRequestPermission() {
		// The stored permission and role class names are registered against V62 classes as
		// unmigrated or intermediate, and against V67 classes as migrated. This is how
		// classNameMigrator is configured before migrate calls deserialize and serialize.
		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.service.permissions.roles.EGlobalPermission",
				MigratedV62EGlobalPermission.class);
		classNameMigrator.registerUnmigratedClass(GLOBAL_ROLE_CLASS_NAME, MigratedV62GlobalRole.class);
		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.service.permissions.roles.EGlobalPermission",
				MigratedV62EGlobalPermission.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.permissions.roles.IRole",
				MigratedV62IRole.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.permissions.roles.RoleBase",
				MigratedV62RoleBase.class);
		// The same GlobalRole and EGlobalPermission names registered above as unmigrated also get
		// V67 targets here, so each of those names is bound to one V62 class and one V67 class.
		classNameMigrator.registerMigratedClass(GLOBAL_ROLE_CLASS_NAME, MigratedV67GlobalRole.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.permissions.roles.EGlobalPermission",
				MigratedV67EGlobalPermission.class);
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		String keyString = StringUtils.bytesToString(key);

		// Any other key, for example one starting with "USER#", goes back as a single unchanged
		// pair, and its value stays in its stored compressed form.
		if (!keyString.startsWith("GLOBAL_ROLE#")) {
			// not interesting: return the original key-value pair
			return PairList.from(key, value);
		}

		value = LZ4Utils.decompress(value);
		// The cast assumes every "GLOBAL_ROLE#" record deserializes to the V62 role; any other
		// type throws ClassCastException and aborts this pair.
		MigratedV62GlobalRole globalRole = (MigratedV62GlobalRole) classNameMigrator
				.deserialize(value);
		byte[] newValue = classNameMigrator.serialize(migrate(globalRole));
		newValue = LZ4Utils.compress(newValue);
		// The key is reused unchanged, so the new value replaces the old one in place.
		return PairList.from(key, newValue);
	}

	/**
	 * Each V62 permission is matched by name through valueOf, which throws
	 * IllegalArgumentException for a name with no V67 constant. Name, description and mutability
	 * are copied as they are. Wrapping the list in a HashSet means a role that already held
	 * CREATE_SUPPORT_REQUEST keeps only one copy of it.
	 */
	private static MigratedV67GlobalRole migrate(MigratedV62GlobalRole globalRole) {
		List<MigratedV67EGlobalPermission> newPermissions = CollectionUtils.map(globalRole.getPermissions(),
				permission -> MigratedV67EGlobalPermission.valueOf(permission.name()));
		newPermissions.add(MigratedV67EGlobalPermission.CREATE_SUPPORT_REQUEST);

		return new MigratedV67GlobalRole(globalRole.getReadableName(), globalRole.description, globalRole.isMutable(),
				new HashSet<>(newPermissions));
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V67;
	}
}
