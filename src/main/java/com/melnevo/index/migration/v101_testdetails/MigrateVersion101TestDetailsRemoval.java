/*
 * Rewrites stored external-analysis entries whose uniform path starts with the test prefix.
 * `migrateKey` moves each such entry to its converted test-execution path. `migrateValue` reads
 * the value through the class-name migrator, drops the test-details results and folds their
 * content and partial-report flag into every test-execution result. Entries left with no results
 * are removed, and their original paths are collected in `pathsToDelete`. After a batch,
 * `postProcessMigratedValues` uses that set to rewrite the file delta of the commit info entry,
 * then empties it, so it must run after `migrateValue` has seen the batch.
 */
package com.melnevo.index.migration.v101_testdetails;

import com.melnevo.core.migration.migrators.MigrateVersion101Dashboards;
import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42ParentedCommitDescriptor;
import com.melnevo.index.migration.v101_testdetails.migrated.V101ExternalAnalysisCommitInfo;
import com.melnevo.index.migration.v101_testdetails.migrated.V101ExternalAnalysisResultTestExecution;
import com.melnevo.index.migration.v101_testdetails.migrated.V101TestExecution;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResults;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ByteArrayWrapper;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ETestExecutionResult;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48KeyDelta;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48Range;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48StorageKey;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66ExternalAnalysisResultTestDetails;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66ExternalAnalysisResultTestExecution;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66IntList;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66ManagedIntArray;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66TestDetails;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66TestExecution;
import com.melnevo.index.migration.v78_multifilerangecoverage.migrated.MigratedV78ExternalAnalysisResultMultiFileRangeCoverage;
import com.melnevo.index.migration.v78_multifilerangecoverage.migrated.MigratedV78MultiFileRangeCoverageInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

public class MigrateVersion101TestDetailsRemoval extends BranchBasedStoreBatchMigratorBase {

	/**
	 * Joins partition and uniform path in a stored key, e.g. "p1##-test-/a/b" splits into
	 * partition "p1" and path "-test-/a/b".
	 */
	private static final String PARTITION_SEPARATOR = "##";
	/**
	 * Only entries whose uniform path begins with this prefix are migrated; all other keys and
	 * values pass through unchanged.
	 */
	private static final String TEST_PREFIX = "-test-/";

	/**
	 * The two test-execution class names are registered once as unmigrated and once as migrated,
	 * so values are read in the V66 shapes and written back as V101 objects; the other classes are
	 * registered as intermediate.
	 */
	private final ClassNameMigrator classNameMigrator;

	/**
	 * Original, still prefixed uniform paths of entries deleted by `migrateValue` in the current
	 * batch; `migrateStorageKeys` removes them from the commit delta, and
	 * `postProcessMigratedValues` clears the set when it finishes.
	 */
	private final Set<String> pathsToDelete = new HashSet<>();

	public MigrateVersion101TestDetailsRemoval() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V101, true);
		classNameMigrator = new ClassNameMigrator();
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution",
				V66ExternalAnalysisResultTestExecution.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution",
				V101ExternalAnalysisResultTestExecution.class);
		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.index.shared.tests.TestExecution",
				V66TestExecution.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.index.shared.tests.TestExecution",
				V101TestExecution.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults",
				MigratedV48ExternalAnalysisResults.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult",
				MigratedV48ExternalAnalysisResult.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestDetails",
				V66ExternalAnalysisResultTestDetails.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage",
				MigratedV78ExternalAnalysisResultMultiFileRangeCoverage.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo",
				MigratedV78MultiFileRangeCoverageInfo.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.TestDetails",
				V66TestDetails.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.tests.ETestExecutionResult",
				V48ETestExecutionResult.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.math.Range",
				V48Range.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.IntList",
				V66IntList.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.ManagedIntArray",
				V66ManagedIntArray.class);

		classNameMigrator.registerIntermediateClass("com.melnevo.index.external.ExternalAnalysisCommitInfo",
				V101ExternalAnalysisCommitInfo.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.CommitDescriptor",
				MigrateV42CommitDescriptor.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.ParentedCommitDescriptor",
				MigrateV42ParentedCommitDescriptor.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.CommitAssociatedObjectBase",
				MigrateV42CommitAssociatedObjectBase.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.core.KeyDelta",
				V48KeyDelta.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.persistence.store.util.StorageKey",
				V48StorageKey.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.ByteArrayWrapper",
				V48ByteArrayWrapper.class);
	}

	@Override
	public byte[] migrateValue(byte[] originalKey, byte[] value) throws StorageException {
		String key = StringUtils.bytesToString(originalKey);
		// `splitKey` returns null unless the key holds exactly one separator, and
		// `shouldMigrateEntry` treats null as false, so such values are returned untouched.
		if (shouldMigrateEntry(splitKey(key))) {
			MigratedV48ExternalAnalysisResults result = (MigratedV48ExternalAnalysisResults) classNameMigrator
					.deserialize(value);
			// The converted path is stamped onto every test execution, so the value agrees with
			// the new key that `migrateKey` builds for the same entry.
			migrateTestExecutionResults(result,
					MigrateVersion101Dashboards.convertTestToTestExecution(splitKey(key).getUniformPath()));
			// Once the test-details list is removed, an entry may hold no result kinds at all;
			// returning null drops it, and its original path is recorded so the commit delta no
			// longer lists it.
			if (result.results.isEmpty()) {
				pathsToDelete.add(splitKey(key).getUniformPath());
				return null;
			}
			return classNameMigrator.serialize(result);
		}
		return value;
	}

	@Override
	protected void postProcessMigratedValues(PairList<byte[], byte[]> migratedValues) throws StorageException {
		// Rewrite the file delta of the commit info entry to match the migrated and deleted paths
		byte[] commitKey = StringUtils.stringToBytes("#-#commit#-#");
		for (int i = 0; i < migratedValues.size(); i++) {
			if (Arrays.equals(migratedValues.getFirst(i), commitKey)) {
				V101ExternalAnalysisCommitInfo oldCommitInfo = (V101ExternalAnalysisCommitInfo) classNameMigrator
						.deserialize(migratedValues.getSecond(i));
				migratedValues
						.setSecond(i, classNameMigrator.serialize(this.migrateCommitInfo(oldCommitInfo)));
				break;
			}
		}
		// Emptied so that paths deleted in one batch are not removed from a later batch's commit
		// delta.
		pathsToDelete.clear();
	}

	private static void migrateTestExecutionResults(MigratedV48ExternalAnalysisResults result,
			String testExecutionPath) {
		// `remove` both fetches the test-details results and deletes that kind from the map, so
		// they never reach the written value; it yields null if the entry had none.
		List<MigratedV48ExternalAnalysisResult<?>> testDetailsResults = result.results
				.remove("org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestDetails");
		List<MigratedV48ExternalAnalysisResult<?>> testExecutionResults = result.results
				.get("org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution");

		// Without test-execution results, the test details are simply discarded and nothing else
		// changes.
		if (testExecutionResults != null) {
			Optional<V66ExternalAnalysisResultTestDetails> testDetailsResult = getTestDetailsResults(testDetailsResults);
			// With no test-details result, the flag defaults to false and the hash to null for
			// every migrated execution.
			boolean partOfPartialReport = testDetailsResult.map(V66ExternalAnalysisResultTestDetails::isPartOfPartialReport)
					.orElse(false);
			String hash = testDetailsResult.map(V66ExternalAnalysisResultTestDetails::getTestDetails)
					.map(V66TestDetails::getContent).orElse(null);

			List<MigratedV48ExternalAnalysisResult<?>> migratedTestExecutions = CollectionUtils.map(
					testExecutionResults,
					analysisResult -> migrateTestExecutionResult(hash, partOfPartialReport, analysisResult,
							testExecutionPath));
			result.results.put(
					"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution",
					migratedTestExecutions
			);
		}
	}

	private static Optional<V66ExternalAnalysisResultTestDetails> getTestDetailsResults(
			List<MigratedV48ExternalAnalysisResult<?>> testDetailsResults) {
		if (testDetailsResults != null) {
			// Only one element of the list is used, whichever `getAny` returns; the cast relies on
			// the class registered as unmigrated for the test-details name.
			V66ExternalAnalysisResultTestDetails testDetailsResult = (V66ExternalAnalysisResultTestDetails) CollectionUtils
					.getAny(testDetailsResults);
			return Optional.ofNullable(testDetailsResult);
		}
		return Optional.empty();
	}

	private static V101ExternalAnalysisResultTestExecution migrateTestExecutionResult(String hash,
			boolean partOfPartialReport, MigratedV48ExternalAnalysisResult<?> analysisResult,
			String testExecutionUniformPath) {
		V66ExternalAnalysisResultTestExecution testExecutionResult = (V66ExternalAnalysisResultTestExecution) analysisResult;
		V66TestExecution oldTestExecution = testExecutionResult.testExecution;
		// The old execution is mutated to carry the converted path before it is copied into the
		// V101 object, so the new execution inherits that path.
		oldTestExecution.setUniformPath(testExecutionUniformPath);

		V101TestExecution testExecution = new V101TestExecution(oldTestExecution,
				hash);
		return new V101ExternalAnalysisResultTestExecution(testExecution,
				partOfPartialReport);
	}


	@Override
	protected byte[] migrateKey(byte[] originalKey) {
		String key = StringUtils.bytesToString(originalKey);
		PartitionAndPath partitionAndPath = splitKey(key);
		if (shouldMigrateEntry(partitionAndPath)) {
			// Rebuilds the key from the untouched partition and the converted path; e.g.
			// "p1##-test-/a/b" keeps "p1" and replaces "-test-/a/b".
			String testExecutionUniformPath = MigrateVersion101Dashboards.convertTestToTestExecution(partitionAndPath.getUniformPath());

			return StringUtils
					.stringToBytes(partitionAndPath.getPartition() + PARTITION_SEPARATOR + testExecutionUniformPath);
		}
		return originalKey;
	}

	/** Check if a given entry needs to be migrated. This is only true if the stored object is of type TEST. */
	private static boolean shouldMigrateEntry(PartitionAndPath partitionAndPath) {
		// Null stands for a key that `splitKey` could not split cleanly, and such keys are never
		// migrated.
		if (partitionAndPath == null) {
			return false;
		}

		return shouldMigrateUniformPath(partitionAndPath.getUniformPath());
	}

	private static boolean shouldMigrateUniformPath(String uniformPath) {
		return uniformPath.startsWith(TEST_PREFIX);
	}

	/** Split a full database key into its partition and uniform path parts. */
	private static PartitionAndPath splitKey(String originalKey) {
		// `split` takes a regular expression, but "##" has no special characters, so it matches
		// literally; a path that itself contains "##" yields more than two parts and is left
		// alone.
		String[] components = originalKey.split(PARTITION_SEPARATOR);
		if (components.length != 2) {
			// this is an invalid uniform path, but we do not want to crash here on invalid input, so just don't touch it
			return null;
		}

		return new PartitionAndPath(components[0], components[1]);
	}

	private V101ExternalAnalysisCommitInfo migrateCommitInfo(V101ExternalAnalysisCommitInfo externalAnalysisCommitInfo) {
		// Both the added-or-changed and the deleted key lists are rebuilt, so the delta refers to
		// the new paths and omits the removed entries.
		V48KeyDelta originalFileDelta = externalAnalysisCommitInfo.fileDelta;

		List<V48StorageKey> addedOrChanged = migrateStorageKeys(
				originalFileDelta.getAddedOrChangedKeysAsStrings());
		List<V48StorageKey> deleted = migrateStorageKeys(originalFileDelta.getDeletedKeysAsStrings());

		V48KeyDelta newFileDelta = new V48KeyDelta(addedOrChanged, deleted);
		externalAnalysisCommitInfo.fileDelta = newFileDelta;
		return externalAnalysisCommitInfo;
	}

	private List<V48StorageKey> migrateStorageKeys(List<String> keys) {
		// Filtering runs before conversion because `pathsToDelete` holds the original prefixed
		// paths; it also changes the list passed in.
		keys.removeAll(pathsToDelete);
		return keys.stream()
				.map(MigrateVersion101TestDetailsRemoval::migrateUniformPathIfNeeded)
				.map(V48StorageKey::new)
				.toList();
	}

	private static String migrateUniformPathIfNeeded(String uniformPath) {
		// Non-test paths in the delta are kept as they are; only prefixed ones are converted, in
		// the same way as in `migrateKey`.
		if (shouldMigrateUniformPath(uniformPath)) {
			return MigrateVersion101Dashboards.convertTestToTestExecution(uniformPath);
		}
		return uniformPath;
	}

}
