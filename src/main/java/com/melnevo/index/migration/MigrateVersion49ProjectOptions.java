package com.melnevo.index.migration;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrates option keys for project configs for branches and partitions.
 */
public class MigrateVersion49ProjectOptions implements IPointwiseStorageMigrator {
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V49;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) {
		String keyAsString = StringUtils.bytesToString(key);
		// Only the first colon is used; any later colons stay in the rest. A key without a colon
		// is returned unchanged.
		int separatorIndex = keyAsString.indexOf(":");
		if (separatorIndex != -1) {
			// For keys of the format <prefix>:<rest>, the part before the first colon is
			// replaced by "<p>", keeping the colon and the rest (<p>:<rest>).
			return PairList.from(StringUtils.stringToBytes("<p>" + keyAsString.substring(separatorIndex)), value);
		}
		return PairList.from(key, value);
	}
}
