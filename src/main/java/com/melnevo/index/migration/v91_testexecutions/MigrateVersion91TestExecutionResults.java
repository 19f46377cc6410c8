/*
 * Adds an empty test-details result to stored external analysis results that have test executions
 * but no test details, for storage version 91. Only keys that split on "##" into exactly a
 * partition and a path, where the path starts with "-test-", are examined. The class name migrator
 * maps the class names written in stored values onto intermediate types, deserializes the whole
 * results object, and serializes it again after the result is added. Every other key, and every
 * value that already has details or has no test executions, is returned unchanged.
 */
package com.melnevo.index.migration.v91_testexecutions;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResults;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ETestExecutionResult;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48Range;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66ExternalAnalysisResultTestDetails;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66ExternalAnalysisResultTestExecution;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66IntList;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66ManagedIntArray;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66TestDetails;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66TestExecution;
import com.melnevo.index.migration.v78_multifilerangecoverage.migrated.MigratedV78ExternalAnalysisResultMultiFileRangeCoverage;
import com.melnevo.index.migration.v78_multifilerangecoverage.migrated.MigratedV78MultiFileRangeCoverageInfo;

import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

public class MigrateVersion91TestExecutionResults extends BranchBasedStoreBatchMigratorBase {
	private static final String PARTITION_SEPARATOR = "##";
	private static final String TEST_PREFIX = "-test-";
	private final ClassNameMigrator classNameMigrator;

	public MigrateVersion91TestExecutionResults() {
		// Base constructor arguments select storage version V91; the boolean flag is handed on to
		// the base class unchanged.
		super(EStorageSystemVersion.STORAGE_SYSTEM_V91, true);
		classNameMigrator = new ClassNameMigrator();
		// Each registration pairs a fully qualified class name found in serialized values with the
		// intermediate type used to read it, so deserialize can rebuild the object graph and
		// serialize can write it back.
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults",
				MigratedV48ExternalAnalysisResults.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult",
				MigratedV48ExternalAnalysisResult.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestDetails",
				V66ExternalAnalysisResultTestDetails.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution",
				V66ExternalAnalysisResultTestExecution.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage",
				MigratedV78ExternalAnalysisResultMultiFileRangeCoverage.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo",
				MigratedV78MultiFileRangeCoverageInfo.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.sourcecode.coverage.TestDetails",
				V66TestDetails.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.tests.TestExecution",
				V66TestExecution.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.tests.ETestExecutionResult",
				V48ETestExecutionResult.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.math.Range",
				V48Range.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.IntList",
				V66IntList.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.ManagedIntArray",
		V66ManagedIntArray.class);

	}

	@Override
	public byte[] migrateValue(byte[] originalKey, byte[] value) throws StorageException {
		String key = StringUtils.bytesToString(originalKey);
		// Entries whose key is not a test path are returned byte-for-byte, without being
		// deserialized.
		if (shouldMigrateEntry(key)) {
			// The cast expects a test-path value to deserialize to a results object; any other
			// type fails here with a ClassCastException.
			MigratedV48ExternalAnalysisResults result = (MigratedV48ExternalAnalysisResults) classNameMigrator
					.deserialize(value);
			// Results are grouped by the fully qualified class name of the result type, so a
			// lookup yields null when no test executions were stored.
			List<MigratedV48ExternalAnalysisResult<?>> testExecutionResults = result.results
					.get("org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution");
			// Skipping values that already have a details entry means running the migration a
			// second time adds no second entry.
			if (testExecutionResults != null && !result.results.containsKey(
					"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestDetails")) {
				V66TestDetails details = new V66TestDetails();
				// The migrator is passed along so the new result is stored under the class name
				// the serialized format expects.
				result.addResult(new V66ExternalAnalysisResultTestDetails(details), classNameMigrator);
				return classNameMigrator.serialize(result);
			}
		}
		// This returns the same array that was passed in, not a copy.
		return value;
	}

	private static boolean shouldMigrateEntry(String originalKey) {
		PartitionAndPath partitionAndPath = splitKey(originalKey);
		if (partitionAndPath == null) {
			return false;
		}
		// For example, "p##-test-a" splits into partition "p" and path "-test-a", which qualifies,
		// while "p##src-a" does not.
		return partitionAndPath.getUniformPath().startsWith(TEST_PREFIX);
	}

	private static PartitionAndPath splitKey(String originalKey) {
		// split takes a regular expression and drops trailing empty strings, so "p##" yields one
		// part and "a##b##c" yields three; both make the method return null.
		String[] components = originalKey.split(PARTITION_SEPARATOR);
		if (components.length != 2) {
			return null;
		}
		return new PartitionAndPath(components[0], components[1]);
	}

}
