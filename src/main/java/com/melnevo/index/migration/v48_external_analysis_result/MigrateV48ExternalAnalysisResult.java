/*
 * Rewrites stored external analysis results for storage version 48. Each key and value pair is
 * handled on its own, and each input pair gives exactly one output pair with the same key.
 * Matching values are LZ4-decompressed and deserialized into the old container through the class
 * name migrator. Each result is then copied into the new container, which is serialized and
 * compressed again. The constructor's registrations decide which classes the stored names map to.
 */
package com.melnevo.index.migration.v48_external_analysis_result;

import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResults;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ETestExecutionResult;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ExternalAnalysisResults;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48Range;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Rewrites the stored external analysis results into the layout of version 48, which groups the results of an element
 * by the class name of their type.
 */
public class MigrateV48ExternalAnalysisResult implements IPointwiseStorageMigrator {

	/** Maps the stored class names to the migration-local copies and back. */
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	/** Constructor. */
	public MigrateV48ExternalAnalysisResult() {
		// The same stored container name is registered again below as the migrated class. Reading
		// at deserialize gives V48ExternalAnalysisResults, and serialize writes
		// MigratedV48ExternalAnalysisResults under that one name.
		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults",
				V48ExternalAnalysisResults.class);
		// The element class is shared: the old container's list already holds
		// MigratedV48ExternalAnalysisResult, so it and the types it refers to are registered as
		// intermediate.
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult",
				MigratedV48ExternalAnalysisResult.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.tests.ETestExecutionResult",
				V48ETestExecutionResult.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.math.Range",
				V48Range.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults",
				MigratedV48ExternalAnalysisResults.class);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V48;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// Only keys with this marker hold values of the migrated classes; all others stay as they are.
		if (!StringUtils.bytesToString(key).contains("##")) {
			return PairList.from(key, value);
		}
		// Values are stored LZ4-compressed, so decompression must come before deserializing, and
		// compression follows serializing to keep that stored format.
		V48ExternalAnalysisResults unmigrated = classNameMigrator.deserialize(LZ4Utils.decompress(value));
		MigratedV48ExternalAnalysisResults results = new MigratedV48ExternalAnalysisResults();
		// Results are copied one by one through addResult, which also receives the migrator. An
		// empty list yields an empty migrated container.
		unmigrated.results.forEach(result -> results.addResult(result, classNameMigrator));
		byte[] migrated = classNameMigrator.serialize(results);
		return PairList.from(key, LZ4Utils.compress(migrated));
	}
}
