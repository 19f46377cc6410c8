package com.melnevo.index.migration.ext_main_branch_v63;

import java.util.Optional;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Replaces the artificial external main branch, which uploads used before version 63, by the project's default branch
 * in the keys of a branched store.
 */
public class MigrateVersion63RemoveExtMainBranchFromBranchedStore implements IPointwiseStorageMigrator {

	/** The default branch of the project, once the context is set; empty if no connector defines one. */
	private Optional<String> defaultBranch = Optional.empty();

	@Override
	public void setContext(MigrationContext migrationContext) {
		// The branch is computed once per context; without a call here defaultBranch stays empty
		// and every key is kept.
		defaultBranch = MigrateVersion63ExtMainBranchUtils.determineDefaultBranch(migrationContext);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V63;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// The key is decoded to text for matching and encoded again with stringToBytes.
		String keyString = StringUtils.bytesToString(key);
		// Without a default branch the ext main branch is kept, as there is nothing to map it to.
		if (defaultBranch.isEmpty() || !keyString.contains(MigrateVersion63ExtMainBranchUtils.EXT_MAIN_BRANCH)) {
			return PairList.from(key, value);
		}
		// Every occurrence anywhere in the key is replaced, e.g. "x/##ext-main-branch##/y" becomes
		// "x/master/y"; the value is kept.
		return PairList.from(StringUtils.stringToBytes(
				keyString.replace(MigrateVersion63ExtMainBranchUtils.EXT_MAIN_BRANCH, defaultBranch.get())), value);
	}
}
