/*
 * Rewrites stored global roles from their V62 serialized form to the V67 form and grants every
 * migrated role the new CREATE_SUPPORT_REQUEST permission. Entries whose key lacks the
 * GLOBAL_ROLE# prefix pass through untouched. Role entries are LZ4-decompressed, deserialized
 * through the ClassNameMigrator set up in the constructor, converted, serialized and recompressed
 * under the same key. The constructor's registrations must be in place before any entry is
 * migrated, since deserialize and serialize depend on them.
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
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrates {@link EStorageSystemVersion#STORAGE_SYSTEM_V67}.
 */
public class MigrateVersion67SupportRequestPermission implements IPointwiseStorageMigrator {

	/** Used for unserializing the old classes. */
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	private static final String GLOBAL_ROLE_CLASS_NAME = "org.solmerio.engine.service.permissions.roles.GlobalRole";

	/** For migration. */
	public MigrateVersion67SupportRequestPermission() {
		// These calls pair the original class names with local classes. The V62 types are
		// registered as unmigrated or intermediate classes and the V67 types as migrated classes,
		// so the names GlobalRole and EGlobalPermission each map to both a V62 and a V67 class.
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.EGlobalPermission", MigratedV62EGlobalPermission.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.GlobalRole", MigratedV62GlobalRole.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.EGlobalPermission", MigratedV62EGlobalPermission.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.permissions.roles.IRole", MigratedV62IRole.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.permissions.roles.RoleBase", MigratedV62RoleBase.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.GlobalRole", MigratedV67GlobalRole.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.EGlobalPermission", MigratedV67EGlobalPermission.class);
	}

	/**
	 * The key is returned unchanged in every case; only the value of a GLOBAL_ROLE# entry is
	 * replaced.
	 */
	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		if (!StringUtils.bytesToString(key).startsWith("GLOBAL_ROLE#")) {
			return new Pair<>(key, value);
		}

		// Role values are stored LZ4-compressed, so they are decompressed before deserializing,
		// and the new value is compressed again before it is returned.
		value = LZ4Utils.decompress(value);
		// The cast requires every GLOBAL_ROLE# value to deserialize to a role; any other root type
		// fails here with a ClassCastException.
		MigratedV62GlobalRole globalRole = (MigratedV62GlobalRole) classNameMigrator.deserialize(value);
		byte[] newValue = classNameMigrator.serialize(migrate(globalRole));
		newValue = LZ4Utils.compress(newValue);
		return new Pair<>(key, newValue);
	}

	/** We are adding the new permission CREATE_SUPPORT_REQUEST to the global role.
	 * We have to migrate the old format to the new one
	 *
	 * @param globalRole to be migrated
	 * @return migrated global role
	 */
	private static MigratedV67GlobalRole migrate(MigratedV62GlobalRole globalRole) {
		// Permissions are matched by enum constant name. A V62 name with no V67 constant makes
		// valueOf throw IllegalArgumentException, which aborts this entry.
		List<MigratedV67EGlobalPermission> newPermissions = CollectionUtils.map(globalRole.getPermissions(),
				permission -> MigratedV67EGlobalPermission.valueOf(permission.name()));
		newPermissions.add(MigratedV67EGlobalPermission.CREATE_SUPPORT_REQUEST);

		// Name, description and mutability are copied as they are. The HashSet removes the
		// duplicate if the role already held CREATE_SUPPORT_REQUEST, so that permission appears
		// only once.
		return new MigratedV67GlobalRole(globalRole.getReadableName(), globalRole.description,
				globalRole.isMutable(), new HashSet<>(newPermissions));
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V67;
	}

}
