package com.melnevo.index.migration.ext_main_branch_v63;

import java.util.Optional;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Replaces the artificial external main branch, which uploads used before version 63, by the project's default branch
 * in the keys of an unbranched store whose keys start with the branch name.
 */
public class MigrateVersion63RemoveExtMainBranchFromUnBranchedStore implements IPointwiseStorageMigrator {

	/** Whether entries of the ext main branch are dropped when the project has no default branch. */
	private final boolean dropWithoutDefaultBranch;

	/** The default branch of the project, once the context is set; empty if no connector defines one. */
	private Optional<String> defaultBranch = Optional.empty();

	/** Constructor. */
	public MigrateVersion63RemoveExtMainBranchFromUnBranchedStore(boolean dropWithoutDefaultBranch) {
		// True drops entries of the ext main branch when no default branch is known; false keeps
		// them unchanged.
		this.dropWithoutDefaultBranch = dropWithoutDefaultBranch;
	}

	@Override
	public void setContext(MigrationContext migrationContext) {
		defaultBranch = MigrateVersion63ExtMainBranchUtils.determineDefaultBranch(migrationContext);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V63;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		String keyString = StringUtils.bytesToString(key);
		// Only a leading marker counts; one elsewhere in the key is left as it is.
		if (!keyString.startsWith(MigrateVersion63ExtMainBranchUtils.EXT_MAIN_BRANCH)) {
			return PairList.from(key, value);
		}
		if (defaultBranch.isEmpty()) {
			if (dropWithoutDefaultBranch) {
				// An empty result writes no entry for this key.
				return new PairList<>();
			}
			return PairList.from(key, value);
		}
		// The 19-character marker prefix is swapped, e.g. "##ext-main-branch##/x" with default
		// "main" becomes "main/x".
		return PairList.from(StringUtils.stringToBytes(defaultBranch.get()
				+ keyString.substring(MigrateVersion63ExtMainBranchUtils.EXT_MAIN_BRANCH.length())), value);
	}
}
