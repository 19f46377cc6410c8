package com.melnevo.index.migration.blacklisttype;

import com.melnevo.index.migration.ClassNameMigrator;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Gives each stored blacklist entry a blacklisting type (false positive or toleration), which version 51 introduced;
 * entries without type get it from their rationale.
 */
public class MigrateVersion51BlacklistInfos implements IPointwiseStorageMigrator {

	/** The stored class name of blacklist entries. */
	private static final String BLACKLIST_INFO_CLASS_NAME = "org.solmerio.engine.index.shared.FindingBlacklistInfo";

	/** Maps the stored class names to the migration-local copies and back. */
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	/** Constructor. */
	public MigrateVersion51BlacklistInfos() {
		// The enum is registered too, so stored values of it resolve to V51EFindingBlacklistType
		// when entries are read and written.
		classNameMigrator.registerIntermediateClass(BLACKLIST_INFO_CLASS_NAME, V51FindingBlacklistInfo.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.EFindingBlacklistType",
				V51EFindingBlacklistType.class);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V51;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// Values are stored LZ4-compressed, so they are decompressed before deserializing and
		// compressed again before writing.
		Object stored = classNameMigrator.deserialize(LZ4Utils.decompress(value));
		// Other values of the staging store (such as commit infos) stay as they are.
		if (!(stored instanceof V51FindingBlacklistInfo)) {
			// The original bytes are returned unchanged, not re-serialized.
			return PairList.from(key, value);
		}
		V51FindingBlacklistInfo migrated = V51FindingBlacklistInfo.ensureBlacklistTypeSet((V51FindingBlacklistInfo) stored);
		// The key is kept; only the value is rewritten.
		return PairList.from(key, LZ4Utils.compress(classNameMigrator.serialize(migrated)));
	}
}
