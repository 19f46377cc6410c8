/*
 * Rewrites stored multi-file range coverage results. Only entries whose key text contains "##" are
 * changed: the value is LZ4-decompressed, deserialized through the class name migrator, serialized
 * again and recompressed under the same key. All other entries pass through unchanged. The
 * constructor's registrations must be complete before migrate is called, because both deserialize
 * and serialize use them.
 */
package com.melnevo.index.migration.v78_multifilerangecoverage;

import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResults;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66IntList;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66ManagedIntArray;
import com.melnevo.index.migration.v78_multifilerangecoverage.migrated.MigratedV78ExternalAnalysisResultMultiFileRangeCoverage;
import com.melnevo.index.migration.v78_multifilerangecoverage.migrated.MigratedV78MultiFileRangeCoverageInfo;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Rewrites the stored multi-file range coverage results into the layout written since version 78.
 */
public class MigrateVersion78ExternalAnalysisMultiFileRangeCoverage implements IPointwiseStorageMigrator {

	/** Maps the stored class names to the migration-local copies and back. */
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	/** Constructor. */
	public MigrateVersion78ExternalAnalysisMultiFileRangeCoverage() {
		// The registrations follow the object graph of a stored result: the result container, the
		// wrapper base class, the coverage wrapper, its info, and the int list together with its
		// superclass.
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults",
				MigratedV48ExternalAnalysisResults.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult",
				MigratedV48ExternalAnalysisResult.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage",
				MigratedV78ExternalAnalysisResultMultiFileRangeCoverage.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo",
				MigratedV78MultiFileRangeCoverageInfo.class);
		// The int list and its superclass map to the version-66 copies, which hold the entry array
		// and the count of used entries.
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.IntList",
				V66IntList.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.ManagedIntArray",
				V66ManagedIntArray.class);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V78;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// Only keys with this marker hold values of the migrated classes; all others stay as they are.
		if (!StringUtils.bytesToString(key).contains("##")) {
			// An unmarked entry comes back as the single pair of its own key and value.
			return PairList.from(key, value);
		}
		// Stored values are LZ4-compressed, so the bytes are decompressed before deserializing;
		// the result is compressed again below so it keeps the stored form.
		byte[] migrated = classNameMigrator.serialize(classNameMigrator.deserialize(LZ4Utils.decompress(value)));
		// The key is kept, so the migrated value replaces the old one under the same key.
		return PairList.from(key, LZ4Utils.compress(migrated));
	}
}
