/*
 * Moves test-execution entries of a branch-based store to a new uniform-path layout and renames a
 * field in stored test executions. Keys of the form partition##path are split. Paths that begin
 * with -test-executions- are rewritten to -test-/<id>, paths already in the testwise-coverage or
 * test-details form are skipped, and all other keys are kept. On the value side, the commit-info
 * entry is deserialized through the registered V48/V42 classes and its file delta gets the same
 * path rewrite. The partition list is copied unchanged, and every other value has its
 * TestExecution field failureMessage renamed to message.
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
 * Migrates {@link EStorageSystemVersion#STORAGE_SYSTEM_V54}.
 */
public class MigrateVersion54ExternalAnalysisTestUniformPaths extends BranchBasedStoreBatchMigratorBase {

	private static final String PARTITION_SEPARATOR = "##";

	/**
	 * Neither fixed key contains the ## separator, so splitKey returns null for both; they are
	 * then never skipped and keep their key unchanged.
	 */
	private static final String COMMIT_KEY = "#-#commit#-#";
	private static final String PARTITION_LIST_KEY = "#-#partition-list#-#";

	private static final String TEST_EXECUTIONS_PREFIX = "-test-executions-";
	/**
	 * This prefix is stripped from test paths during migration
	 */
	private static final String TESTS_PATH_PREFIX = "/tests/";

	/**
	 * These uniform paths should not change as they are already in the new format
	 */
	private static final String TESTWISE_COVERAGE_PREFIX = "-tc-test-";
	private static final String TEST_DETAILS_PREFIX = "-test-details-";
	/**
	 * This should be "-test-" after migration
	 */
	private static final String TEST_PREFIX = "-test-";

	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	/**
	 * For migration.
	 */
	public MigrateVersion54ExternalAnalysisTestUniformPaths() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V54, true);
		// These registrations let deserialize read the commit-info object graph: the commit info
		// itself, its commit descriptor hierarchy, and the KeyDelta, StorageKey and
		// ByteArrayWrapper classes.
		classNameMigrator.registerIntermediateClass("com.melnevo.index.external.ExternalAnalysisCommitInfo",
				V48ExternalAnalysisCommitInfo.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.CommitDescriptor",
				MigrateV42CommitDescriptor.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.ParentedCommitDescriptor",
				MigrateV42ParentedCommitDescriptor.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.CommitAssociatedObjectBase",
				MigrateV42CommitAssociatedObjectBase.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.core.KeyDelta", V48KeyDelta.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.persistence.store.util.StorageKey",
				V48StorageKey.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.ByteArrayWrapper",
				V48ByteArrayWrapper.class);
	}

	/**
	 * A key that does not split into exactly a partition and a path, such as the commit or
	 * partition-list key, is never skipped. A split key is skipped only when its path is already
	 * in the testwise-coverage or test-details form.
	 */
	@Override
	protected boolean shouldSkipEntry(byte[] originalKey) {
		PartitionAndPath partitionAndPath = splitKey(originalKey);
		if (partitionAndPath == null) {
			return false;
		}

		return !shouldMigrateUniformPath(partitionAndPath.getUniformPath());
	}

	/**
	 * If the file still has the old format we should migrate it. Testwise
	 * coverage and test details are already in the new format.
	 */
	private static boolean shouldMigrateUniformPath(String uniformPath) {
		return !uniformPath.startsWith(TESTWISE_COVERAGE_PREFIX) && !uniformPath.startsWith(TEST_DETAILS_PREFIX);
	}

	/**
	 * Example: "p1##-test-executions-/tests/a/b" becomes "p1##-test-/a/b". A key without exactly
	 * one separator comes back as the same array.
	 */
	@Override
	protected byte[] migrateKey(byte[] originalKey) {
		PartitionAndPath partitionAndPath = splitKey(originalKey);
		if (partitionAndPath == null) {
			return originalKey;
		}
		String migratedUniformPath = migrateUniformPath(partitionAndPath.getUniformPath());
		if (migratedUniformPath == null) {
			return null;
		}
		String newKey = partitionAndPath.getPartition() + PARTITION_SEPARATOR + migratedUniformPath;
		return StringUtils.stringToBytes(newKey);
	}

	private static String migrateUniformPath(String uniformPath) {
		// Trace for "-test-executions-/tests/a": removing the first prefix gives "/tests/a",
		// removing /tests/ gives "a", the added slash gives "/a", and the result is "-test-/a".
		// Paths without the prefix, such as "src/A.java", are returned as they are.
		if (uniformPath.startsWith(TEST_EXECUTIONS_PREFIX)) {
			// <testId>
			uniformPath = StringUtils.stripPrefix(uniformPath, TEST_EXECUTIONS_PREFIX);
			// /<testId>
			uniformPath = "/" + StringUtils.stripPrefix(uniformPath, TESTS_PATH_PREFIX);
			// -test-/<testId>
			return TEST_PREFIX + uniformPath;
		}
		return uniformPath;
	}

	@Override
	public byte[] migrateValue(byte[] originalKey, byte[] value) throws StorageException {
		String key = StringUtils.bytesToString(originalKey);

		// IOExceptions from deserializing, parsing or serializing are rethrown as
		// StorageException, so the entry fails instead of being written half-migrated.
		try {
			// The commit entry needs typed access to its file delta, so it goes through the
			// ClassNameMigrator and not through the generic entity parser used below.
			if (COMMIT_KEY.equals(key)) {
				V48ExternalAnalysisCommitInfo oldCommitInfo = (V48ExternalAnalysisCommitInfo) classNameMigrator
						.deserialize(value);
				return classNameMigrator.serialize(migrateCommitInfo(oldCommitInfo));
			}

			if (PARTITION_LIST_KEY.equals(key)) {
				return value;
			}

			// we migrate test executions to use message instead of failureMessage
			SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
			// The rename is made once on the class record found in the parsed pool, and the pool's
			// root entities are then serialized back. This needs no Java class for TestExecution.
			SerializedClass testExecutionClass = entityPool
					.findClass("org.solmerio.engine.index.shared.tests.TestExecution");

			if (testExecutionClass == null) {
				// if the class does not exist, then there are no entries in the file that need to be migrated
				return value;
			}

			testExecutionClass.getField("failureMessage").setName("message");

			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());

		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Migrate the external analysis commit info by changing the paths in
	 * the {@link V48KeyDelta}s.
	 */
	private static V48ExternalAnalysisCommitInfo migrateCommitInfo(V48ExternalAnalysisCommitInfo externalAnalysisCommitInfo) {
		// Both key lists get the same treatment as store keys. Testwise-coverage and test-details
		// paths are dropped from the rebuilt delta, test-execution paths are rewritten, and all
		// others are kept.
		V48KeyDelta originalFileDelta = externalAnalysisCommitInfo.fileDelta;
		List<V48StorageKey> addedOrChanged = originalFileDelta.getAddedOrChangedKeysAsStrings().stream()
				.filter(MigrateVersion54ExternalAnalysisTestUniformPaths::shouldMigrateUniformPath)
				.map(MigrateVersion54ExternalAnalysisTestUniformPaths::migrateUniformPath)
				.map(V48StorageKey::new).collect(Collectors.toList());
		List<V48StorageKey> deleted = originalFileDelta.getDeletedKeysAsStrings().stream()
				.filter(MigrateVersion54ExternalAnalysisTestUniformPaths::shouldMigrateUniformPath)
				.map(MigrateVersion54ExternalAnalysisTestUniformPaths::migrateUniformPath)
				.map(V48StorageKey::new).collect(Collectors.toList());

		// The commit info is modified in place and returned; only its fileDelta changes.
		externalAnalysisCommitInfo.fileDelta = new V48KeyDelta(addedOrChanged, deleted);

		return externalAnalysisCommitInfo;
	}

	private static PartitionAndPath splitKey(byte[] originalKey) {
		String key = StringUtils.bytesToString(originalKey);
		// String.split treats the separator as a regex and drops trailing empty parts. So "a##b"
		// gives two parts, "a##b##c" gives three, and both "key" and "a##" give one. Anything but
		// exactly two parts makes the key unsplittable.
		String[] components = key.split(PARTITION_SEPARATOR);
		if (components.length != 2) {
			return null;
		}
		return new PartitionAndPath(components[0], components[1]);
	}
}
