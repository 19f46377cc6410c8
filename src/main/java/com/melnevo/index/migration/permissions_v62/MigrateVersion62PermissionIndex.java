/*
 * Rewrites the stored global roles of the permission index into the layout written since version
 * 62, one key-value pair at a time. Values under other keys are returned unchanged. For a role,
 * the value is decompressed and read through the unmigrated copies. Its name, description,
 * mutability and permissions are then copied into a migrated role, which is written through the
 * migrated copies and compressed again.
 */
package com.melnevo.index.migration.permissions_v62;

import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.permissions_v62.MigratedV62EGlobalPermission;
import com.melnevo.index.migration.permissions_v62.MigratedV62GlobalRole;
import com.melnevo.index.migration.permissions_v62.MigratedV62IRole;
import com.melnevo.index.migration.permissions_v62.MigratedV62RoleBase;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62EGlobalPermission;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62GlobalRole;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62IRole;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62RoleBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Rewrites the stored roles of the permission index into the layout written since version 62.
 */
public class MigrateVersion62PermissionIndex implements IPointwiseStorageMigrator {

	/** Maps the stored class names to the migration-local copies and back. */
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	/** Constructor. */
	public MigrateVersion62PermissionIndex() {
		// Each of the four stored class names is registered twice. The unmigrated copy is used
		// when a value is read and the migrated copy when it is written, so the stored class names
		// stay the same while the class layout changes.
		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.service.permissions.roles.GlobalRole",
				UnmigratedV62GlobalRole.class);
		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.service.permissions.roles.IRole",
				UnmigratedV62IRole.class);
		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.service.permissions.roles.RoleBase",
				UnmigratedV62RoleBase.class);
		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.service.permissions.roles.EGlobalPermission",
				UnmigratedV62EGlobalPermission.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.permissions.roles.GlobalRole",
				MigratedV62GlobalRole.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.permissions.roles.IRole",
				MigratedV62IRole.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.permissions.roles.RoleBase",
				MigratedV62RoleBase.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.permissions.roles.EGlobalPermission",
				MigratedV62EGlobalPermission.class);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V62;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// Only keys with this marker hold values of the migrated classes; all others stay as they are.
		if (!StringUtils.bytesToString(key).contains("GLOBAL_ROLE#")) {
			return PairList.from(key, value);
		}
		// Stored values are LZ4-compressed serialized objects, so they must be decompressed before
		// the class name mapping can read them.
		UnmigratedV62GlobalRole role = classNameMigrator.deserialize(LZ4Utils.decompress(value));
		// Permissions are matched by enum constant name, so valueOf throws
		// IllegalArgumentException for any old permission that has no constant of the same name in
		// the migrated enum.
		byte[] migrated = classNameMigrator.serialize(new MigratedV62GlobalRole(role.getReadableName(),
				role.description, role.isMutable(), CollectionUtils.mapToSet(role.getPermissions(),
						permission -> MigratedV62EGlobalPermission.valueOf(permission.name()))));
		// The key is kept as it is, and the new value is compressed again so it is stored in the
		// same compressed form it was read in.
		return PairList.from(key, LZ4Utils.compress(migrated));
	}
}
