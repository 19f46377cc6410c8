/*
 * Checks the version 48 migration of stored external analysis results. An old results list is
 * serialized under the engine's stored class names, compressed with LZ4 and passed with a key to
 * the migration. The migration's first returned value is then decompressed and read back as the
 * new layout. One ClassNameMigrator serves both directions, so the results name is registered for
 * the old class before writing and for the migrated class before reading.
 */
package com.melnevo.index.migration.v48_external_analysis_result;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResults;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ExternalAnalysisResults;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66ExternalAnalysisResultTestDetails;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66TestDetails;
import com.melnevo.index.migration.v78_multifilerangecoverage.migrated.MigratedV78ExternalAnalysisResultMultiFileRangeCoverage;
import com.melnevo.index.migration.v78_multifilerangecoverage.migrated.MigratedV78MultiFileRangeCoverageInfo;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.string.StringUtils;

/** Migrates stored external analysis results of the layout before version 48. */
class MigrateV48ExternalAnalysisResultTest {

	/** The stored name of the results of an element. */
	private static final String RESULTS = "org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults";

	/** The stored name of the base of the results. */
	private static final String RESULT = "org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult";

	/** The results of the old list are kept, grouped by the class name of their type. */
	@Test
	void groupsOldResultsByType() throws Exception {
		// Registering the test's classes under the engine's stored names makes the serialized
		// bytes carry those names, as a stored value of the old layout does.
		ClassNameMigrator store = new ClassNameMigrator();
		store.registerMigratedClass(RESULTS, V48ExternalAnalysisResults.class);
		store.registerIntermediateClass(RESULT, MigratedV48ExternalAnalysisResult.class);
		V48ExternalAnalysisResults old = new V48ExternalAnalysisResults();
		// Two test-details results with a coverage result between them, so the expected counts of
		// 2 and 1 show grouping by type, not by runs of equal neighbours.
		old.results.add(new V66ExternalAnalysisResultTestDetails(new V66TestDetails()));
		old.results.add(
				new MigratedV78ExternalAnalysisResultMultiFileRangeCoverage(new MigratedV78MultiFileRangeCoverageInfo()));
		old.results.add(new V66ExternalAnalysisResultTestDetails(new V66TestDetails()));
		byte[] key = StringUtils.stringToBytes("partition##A.java");

		// The value is compressed, as the store holds it; getSecond(0) takes the value of the
		// first key-value pair the migration returns.
		byte[] value = new MigrateV48ExternalAnalysisResult().migrate(key, LZ4Utils.compress(store.serialize(old)))
				.getSecond(0);

		// Re-registering the results name for the migrated class makes the same bytes deserialize
		// into the new layout, whose results map a class name to a list.
		store.registerUnmigratedClass(RESULTS, MigratedV48ExternalAnalysisResults.class);
		MigratedV48ExternalAnalysisResults migrated = store.deserialize(LZ4Utils.decompress(value));
		// Each list is reduced to its size, so only the count per type is compared.
		assertEquals(Map.of(V66ExternalAnalysisResultTestDetails.class.getName(), 2,
				MigratedV78ExternalAnalysisResultMultiFileRangeCoverage.class.getName(), 1),
				migrated.results.entrySet().stream()
						.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().size())));
	}
}
