/*
 * Migrates an external-analysis store to storage version 54: entries whose uniform path starts
 * with the testwise-coverage or test-details prefix are skipped, keys with the test-executions
 * prefix are renamed to the test prefix, and values are rewritten depending on their key. The
 * overrides shouldSkipEntry, migrateKey and migrateValue all read keys of the form partition##path
 * through splitKey. The commit info value is read with the class name migrator, so the
 * registrations made in the constructor must exist before its first deserialize call. Its key
 * delta is filtered and renamed with the same two predicates used for entry keys, so it keeps
 * naming the entries that survive.
 */
package com.melnevo.index.migration.v54_test;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42ParentedCommitDescriptor;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ByteArrayWrapper;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ExternalAnalysisCommitInfo;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48KeyDelta;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48StorageKey;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrates the uniform paths from "test-executions" to a consistent scheme
 * that is also used by test-wise coverage.
 *
 * We therefore:
 * <ul>
 * <li>skip all entries with the "-test-details-" and "-tc-test-" prefixes
 * <li>convert the "-test-executions-" entries by replacing the prefix with "-test-".
 * <li>delete all remaining references to the now deleted test-details and testwise-coverage entries
 *   from the commit infos
 * </ul>
 */
public class MigrateVersion54ExternalAnalysisTestUniformPaths extends BranchBasedStoreBatchMigratorBase {


	/** The separator between partition and uniform path in a key */
	private static final String PARTITION_SEPARATOR = "##";

	/** The key of the partition list */
	private static final String PARTITION_LIST_KEY = "#-#partition-list#-#";

	/**
	 * The test execution store prefix.
	 */
	private static final String TEST_EXECUTIONS_PREFIX = "-test-executions-";

	/** The path prefix of tests */
	private static final String TESTS_PATH_PREFIX = "/tests/";

	/**
	 * The testwise coverage store prefix.
	 */
	private static final String TESTWISE_COVERAGE_PREFIX = "-tc-test-";

	/** Test details prefix. */
	private static final String TEST_DETAILS_PREFIX = "-test-details-";

	/** The matching store prefix after migration */
	private static final String TEST_PREFIX = "-test-";

	/** Class name migrator. */
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	/** Constructor. */
	public MigrateVersion54ExternalAnalysisTestUniformPaths() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V54, true);
		// Maps the class names stored in serialized commit infos to the local intermediate
		// classes, so deserialize can build a V48ExternalAnalysisCommitInfo and the commit
		// descriptors, key delta, storage keys and byte wrappers it holds.
		classNameMigrator.registerIntermediateClass("com.melnevo.index.external.ExternalAnalysisCommitInfo",
				V48ExternalAnalysisCommitInfo.class);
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
	protected boolean shouldSkipEntry(byte[] originalKey) {
		// Keys that do not split into exactly two parts, such as the commit info key and the
		// partition list key, are never skipped.
		PartitionAndPath partitionAndPath = splitKey(originalKey);
		if (partitionAndPath == null) {
			return false;
		}
		return !shouldMigrateUniformPath(partitionAndPath.getUniformPath());
	}

	/** Returns true if entries with this uniform path should be kept and migrated. */
	private static boolean shouldMigrateUniformPath(String uniformPath) {
		// For example, "-tc-test-a" and "-test-details-a" give false, while "-test-executions-a"
		// or any other path gives true.
		return !uniformPath.startsWith(TESTWISE_COVERAGE_PREFIX) && !uniformPath.startsWith(TEST_DETAILS_PREFIX);
	}

	@Override
	protected byte[] migrateKey(byte[] originalKey) {
		// Unsplittable keys keep their original bytes, so the commit info and partition list
		// entries stay under the same key.
		PartitionAndPath partitionAndPath = splitKey(originalKey);
		if (partitionAndPath == null) {
			return originalKey;
		}
		String migratedUniformPath = migrateUniformPath(partitionAndPath.getUniformPath());
		if (migratedUniformPath == null) {
			return null;
		}
		// Rebuilds the key with the unchanged partition and the renamed path.
		String newKey = partitionAndPath.getPartition() + PARTITION_SEPARATOR + migratedUniformPath;
		return StringUtils.stringToBytes(newKey);
	}

	/**
	 * Replaces the test-execution prefix.
	 */
	private static String migrateUniformPath(String uniformPath) {
		// Example: "-test-executions-/tests/a/B" loses the first prefix to give "/tests/a/B", then
		// "/tests/" to give "a/B", gets a leading slash back as "/a/B", and ends as "-test-/a/B".
		// Paths without the prefix are returned as they are.
		if (uniformPath.startsWith(TEST_EXECUTIONS_PREFIX)) {
			uniformPath = StringUtils.stripPrefix(uniformPath, TEST_EXECUTIONS_PREFIX);
			uniformPath = "/" + StringUtils.stripPrefix(uniformPath, TESTS_PATH_PREFIX);
			return TEST_PREFIX + uniformPath;
		}
		return uniformPath;
	}

	@Override
	public byte[] migrateValue(byte[] originalKey, byte[] value) throws StorageException {
		String key = StringUtils.bytesToString(originalKey);

		try {
			// The commit info is fully deserialized and serialized again because its key delta has
			// to change along with the renamed and skipped entries.
			if ("#-#commit#-#".equals(key)) {
				V48ExternalAnalysisCommitInfo oldCommitInfo = (V48ExternalAnalysisCommitInfo) classNameMigrator
						.deserialize(value);
				return classNameMigrator.serialize(migrateCommitInfo(oldCommitInfo));
			} else if (PARTITION_LIST_KEY.equals(key)) {
				return value;
			} else {
				// All other values are edited as a generic serialized entity graph, without
				// loading the classes. Only the TestExecution class description is touched,
				// renaming its failureMessage field to message, the field name V66TestExecution
				// reads.
				SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
				SerializedClass testExecutionClass = entityPool
					.findClass("org.solmerio.engine.index.shared.tests.TestExecution");
				if (testExecutionClass == null) {
					// Values whose graph has no TestExecution class are returned byte for byte.
					return value;
				}
				testExecutionClass.getField("failureMessage").setName("message");

				return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
			}
		} catch (IOException e) {
			// Parse and serialization failures reach the caller as StorageException.
			throw new StorageException(e);
		}
	}

	/** Migrates the commit infos by changing the key deltas. */
	private static V48ExternalAnalysisCommitInfo migrateCommitInfo(V48ExternalAnalysisCommitInfo externalAnalysisCommitInfo) {
		V48KeyDelta originalFileDelta = externalAnalysisCommitInfo.fileDelta;

		// Uses the same filter and rename as the entry keys, so references to dropped test-details
		// and testwise-coverage entries vanish and test-execution keys match their new names. For
		// example, an added key "-test-executions-/tests/a" becomes "-test-/a".
		List<V48StorageKey> addedOrChanged = originalFileDelta.getAddedOrChangedKeysAsStrings()
			.stream()
			.filter(MigrateVersion54ExternalAnalysisTestUniformPaths::shouldMigrateUniformPath)
			.map(MigrateVersion54ExternalAnalysisTestUniformPaths::migrateUniformPath)
			.map(V48StorageKey::new)
			.collect(Collectors.toList());
		List<V48StorageKey> deleted = originalFileDelta.getDeletedKeysAsStrings()
			.stream()
			.filter(MigrateVersion54ExternalAnalysisTestUniformPaths::shouldMigrateUniformPath)
			.map(MigrateVersion54ExternalAnalysisTestUniformPaths::migrateUniformPath)
			.map(V48StorageKey::new)
			.collect(Collectors.toList());

		// The commit info passed in is changed in place and the same object is returned.
		externalAnalysisCommitInfo.fileDelta = new V48KeyDelta(addedOrChanged, deleted);
		return externalAnalysisCommitInfo;
	}

	/** Splits a storage key into partition and uniform path. */
	private static PartitionAndPath splitKey(byte[] originalKey) {
		String key = StringUtils.bytesToString(originalKey);

		// Example: "p##path" gives ["p", "path"]. "p##a##b" gives three parts and "p##" gives one,
		// since split drops trailing empty strings, so both return null.
		String[] components = key.split(PARTITION_SEPARATOR);
		if (components.length != 2) {
			return null;
		}
		return new PartitionAndPath(components[0], components[1]);
	}

}
