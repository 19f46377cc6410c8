/*
 * Rewrites keys of the form partition##path whose path starts with -test-, and the values stored
 * under them, so that the last path segment (the test name) is shortened. migrateKey and
 * migrateValue split the key the same way and apply the same check, so a key and its value change
 * under the same condition. Values are read and written through the classNameMigrator that the
 * constructor fills once. Within a value only the test execution results get new paths, each
 * passed through the same truncate used for the key.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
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
import com.melnevo.index.report.testexecution.junit.JUnitReportParser;

import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Truncates the test execution paths in the keys ({@link PartitionAndPath}s) and in the stored external analysis
 * results.
 * <p>
 * The key is truncated as well as all test execution results within the stored results, because they are keyed by
 * path. The truncating is done using {@link TestExecution.Builder#truncateIfNeeded(String)}.
 * <p>
 * The value should still be parsable, but some information might be truncated.
 * <p>
 * If the {@link #ASSUME_JUNIT_TOGGLE_PROPERTY} is set to true (<code>-Dcom.melnevo.migration.97.assume.junit=true
 * </code>), long parameterized test names are additionally truncated with
 * {@link JUnitReportParser#truncateLongParameterizedTests(String)} before the general truncation.
 */
public class MigrateVersion97TestPathTruncation extends BranchBasedStoreBatchMigratorBase {

	/**
	 * Contains no regex metacharacters, so String.split treats it as the literal two-character
	 * separator.
	 */
	private static final String PARTITION_SEPARATOR = "##";

	/**
	 * Only paths starting with this prefix are migrated; every other entry keeps its key and
	 * value.
	 */
	private static final String TEST_PREFIX = "-test-";

	/**
	 * Read with Boolean.getBoolean on every truncate call, so only the value true (in any letter
	 * case) turns on the JUnit step.
	 */
	public static final String ASSUME_JUNIT_TOGGLE_PROPERTY = "com.melnevo.migration.97.assume.junit";

	private final ClassNameMigrator classNameMigrator;

	public MigrateVersion97TestPathTruncation() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V97, true);
		classNameMigrator = new ClassNameMigrator();

		// Each registration pairs a class name as it appears in stored values with the
		// intermediate class that deserialize and serialize use for it; the casts in migrateValue
		// to MigratedV48ExternalAnalysisResults and V66ExternalAnalysisResultTestExecution depend
		// on these pairs.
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
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.TestDetails",
				V66TestDetails.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.tests.TestExecution",
				V66TestExecution.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.tests.ETestExecutionResult",
				V48ETestExecutionResult.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.math.Range", V48Range.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.IntList", V66IntList.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.ManagedIntArray",
				V66ManagedIntArray.class);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V97;
	}

	@Override
	public byte[] migrateValue(byte[] originalKey, byte[] value) throws StorageException {
		String key = StringUtils.bytesToString(originalKey);
		PartitionAndPath partitionAndPath = splitKey(key);
		if (shouldMigrateEntry(partitionAndPath)) {
			// The cast requires that every value under a matching key deserializes to an external
			// analysis results object.
			MigratedV48ExternalAnalysisResults result = (MigratedV48ExternalAnalysisResults) classNameMigrator
					.deserialize(value);

			// Results are grouped by stored class name, and only the group for test execution
			// results is changed.
			List<MigratedV48ExternalAnalysisResult<?>> testExecutionResults = result.results
					.get("org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution");
			// Without a test execution group the method falls through and returns the original
			// bytes, so such values are never re-serialized.
			if (testExecutionResults != null) {
				for (MigratedV48ExternalAnalysisResult<?> analysisResult : testExecutionResults) {
					V66ExternalAnalysisResultTestExecution testExecutionResult = (V66ExternalAnalysisResultTestExecution) analysisResult;

					// The deserialized object is changed in place, and then the whole result
					// object is serialized again.
					testExecutionResult.testExecution
							.setUniformPath(truncate(testExecutionResult.testExecution.getUniformPath()));
				}
				return classNameMigrator.serialize(result);
			}
		}
		return value;
	}

	private static String truncate(String uniformPath) {
		UniformPath convert = UniformPathCompatibilityUtil.convert(uniformPath);
		String testName = convert.getLastSegment();
		// The JUnit-specific shortening runs first, so the general length limit below still
		// applies to its output.
		if (Boolean.getBoolean(ASSUME_JUNIT_TOGGLE_PROPERTY)) {
			testName = JUnitReportParser.truncateLongParameterizedTests(testName);
		}
		testName = TestExecution.Builder.truncateIfNeeded(testName);
		// Resolving .. followed by the new name replaces only the last segment: for
		// -test-/suite/longName the result is -test-/suite/ followed by the shortened name.
		UniformPath resolve = convert.resolve(RelativeUniformPath.of("..", testName));
		return resolve.toString();
	}

	@Override
	protected byte[] migrateKey(byte[] originalKey) {
		String key = StringUtils.bytesToString(originalKey);
		PartitionAndPath partitionAndPath = splitKey(key);
		if (shouldMigrateEntry(partitionAndPath)) {
			// The partition is kept and joined to the truncated path with the same separator, so
			// the new key splits the same way as the old one.
			return StringUtils.stringToBytes(
					partitionAndPath.getPartition() + PARTITION_SEPARATOR + truncate(partitionAndPath.getUniformPath()));
		}
		return originalKey;
	}

	private static boolean shouldMigrateEntry(PartitionAndPath partitionAndPath) {
		// splitKey returns null for keys it cannot split, and such keys are left alone.
		if (partitionAndPath == null) {
			// Key could not be split into partition and path
			return false;
		}

		return partitionAndPath.getUniformPath().startsWith(TEST_PREFIX);
	}

	/**
	 * Splits the key into {@link PartitionAndPath}. Returns null if it does not consist of exactly two components
	 * separated by {@link #PARTITION_SEPARATOR}.
	 */
	private static PartitionAndPath splitKey(String originalKey) {
		// For example, main##-test-/a gives the components main and -test-/a. A key with no
		// separator or with more than one yields a count other than 2, and so does p##, because
		// split drops trailing empty strings and returns only p.
		String[] components = originalKey.split(PARTITION_SEPARATOR);
		if (components.length != 2) {
			return null;
		}
		return new PartitionAndPath(components[0], components[1]);
	}

}
