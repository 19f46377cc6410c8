package com.melnevo.index.migration.v88_project_alias;

import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.permissions_v62.MigratedV62IRole;
import com.melnevo.index.migration.permissions_v62.MigratedV62RoleBase;
import com.melnevo.index.migration.permissions_v67.MigratedV67GlobalRole;
import com.melnevo.index.migration.permissions_v69.MigrateVersion69EGlobalPermission;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Rewrites the stored global roles of the permission index into the layout of version 89.
 */
public class MigrateVersion89PermissionIndex implements IPointwiseStorageMigrator {

	/** Maps the stored class names to the migration-local copies and back. */
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	/** Constructor. */
	public MigrateVersion89PermissionIndex() {
		// A stored global role refers to all four classes, so each must map to a copy, or reading
		// the role fails.
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.permissions.roles.GlobalRole",
				MigratedV67GlobalRole.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.permissions.roles.IRole",
				MigratedV62IRole.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.permissions.roles.RoleBase",
				MigratedV62RoleBase.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.permissions.roles.EGlobalPermission",
				MigrateVersion69EGlobalPermission.class);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V89;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// Only keys with this marker hold values of the migrated classes; all others stay as they are.
		if (!StringUtils.bytesToString(key).contains("GLOBAL_ROLE#")) {
			// Entries without the marker keep their original bytes.
			return PairList.from(key, value);
		}
		// The value is decompressed, read into the copies, written under the stored class names
		// and LZ4-compressed again, keeping the stored format.
		byte[] migrated = classNameMigrator.serialize(classNameMigrator.deserialize(LZ4Utils.decompress(value)));
		return PairList.from(key, LZ4Utils.compress(migrated));
	}
}
