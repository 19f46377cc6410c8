package com.melnevo.index.testimpact;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StringKeyCollectingCallback;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * An index that maps UniformPaths to their respective {@link TestDetails} for all runnable tests and JUnit
 * containers.
 */
@Index(name = TestIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class TestIndex extends SerializationBasedValueIndex<TestDetails>
		implements IProjectIndex, IUniformPathKeyIndex<TestDetails> {

	/** Name under which this index is stored. */
	public static final String INDEX_NAME = "tests";

	/** Constructor. */
	public TestIndex(IStore store) {
		super(store);
	}

	/**
	 * This is mainly used for testing, please use {@link #getTestDetails(UniformPath)} in production code as that
	 * is more efficient.
	 */
	public List<UniformPath> getAllTests() throws StorageException {
		// This scans every key in the store, so the cost grows with the size of the whole index.
		List<String> tests = new ArrayList<>();
		store.scanKeys("", new StringKeyCollectingCallback(tests));
		return UniformPathCompatibilityUtil.convertCollection(tests);
	}

	/**
	 * This is mainly used for testing, please use {@link #getTestDetails(UniformPath)} in production code.
	 */
	@VisibleForTesting
	public Map<UniformPath, TestDetails> getAllTestDetails() throws StorageException {
		List<UniformPath> allTests = getAllTests();
		List<TestDetails> testDetails = getValuesForUniformPaths(allTests);
		// The keys and values are zipped by position. A key whose value reads back as null is
		// still included in the map.
		return CollectionUtils.zipAsMap(allTests, testDetails);
	}

	/** Retrieves the {@link TestDetails} for the given {@link UniformPath} if it exists */
	public TestDetails getTestDetails(UniformPath uniformPath) throws StorageException {
		return getValue(uniformPath);
	}

	/**
	 * Bulk retrieval of {@link TestDetails} for a list of {@link UniformPath}.
	 * <p>
	 * For every {@link UniformPath} that exists in the index, the {@link TestDetails} are returned as a list in the
	 * same order as the provided {@link UniformPath} list. If a {@link UniformPath} does not exist in the index,
	 * <code>null</code> is returned for that {@link UniformPath}.
	 * </p>
	 */
	public List<TestDetails> getTestDetailsForUniformPaths(List<UniformPath> uniformPaths) throws StorageException {
		return getValuesForUniformPaths(uniformPaths);
	}

	/**
	 * Bulk retrieval of tests for a list of String uniform paths. Returns <code>null</code> for items that weren't
	 * found.
	 */
	public List<TestDetails> getTestDetails(List<String> uniformPaths) throws StorageException {
		return getValues(uniformPaths);
	}

	/**
	 * Sets the {@link TestDetails} for a test on a {@link UniformPath}. Will merge
	 * {@link TestDetails#getLastChangedTimestamp()} and the {@link TestDetails#getContent()} from the given {@link
	 * CommitDescriptor}. It will also merge the {@link TestDetails#getLocation()} with the location from the
	 * predecessor commit if only the content of the test method changed.
	 */
	public void setTestDetails(CommitDescriptor lastChangedCommit,
							   PairList<UniformPath, TestDetails> uniformPathsAndTestDetails) throws StorageException {
		PairList<UniformPath, TestDetails> uniformPathsAndTestDetailsToUpdate = new PairList<>();

		// only test details that actually changed compared to the stored ones are written back to the index
		List<TestDetails> previousValues = getValuesForUniformPaths(uniformPathsAndTestDetails.extractFirstList());
		for (int i = 0; i < uniformPathsAndTestDetails.size(); i++) {
			UniformPath uniformPath = uniformPathsAndTestDetails.getFirst(i);
			TestDetails testDetails = uniformPathsAndTestDetails.getSecond(i);
			TestDetails predecessor = previousValues.get(i);
			Optional<TestDetails> mergedTestDetails = mergeTestDetailsWithPredecessor(lastChangedCommit, testDetails,
					predecessor);
			mergedTestDetails.ifPresent(details -> uniformPathsAndTestDetailsToUpdate.add(uniformPath, details));
		}

		// Unchanged entries are left out, so an input in which nothing changed leads to an empty
		// write.
		setValuesForUniformPaths(uniformPathsAndTestDetailsToUpdate);
	}

	private static Optional<TestDetails> mergeTestDetailsWithPredecessor(CommitDescriptor lastChangedCommit,
																		 TestDetails testDetails,
																		 TestDetails predecessor) {

		// Without a predecessor nothing is carried over, and the test counts as changed.
		if (predecessor != null) {
			// A non-null implementation hash decides which fields come from the new data and which
			// are kept from the stored value. Location, properties and hash are copied only when
			// the hash is null.
			if (testDetails.getImplementationHash() != null) {
				// If we have a valid implementation hash, we read the test details from the unit. This means that we do
				// not need to load old location information, but we instead have to merge the old content.
				testDetails.setContent(predecessor.getContent());
			} else {
				// If we do not have a valid implementation hash, we did not read the test details from the unit. In
				// that case, we'll have to merge the old location and implementation
				testDetails.setImplementationHash(predecessor.getImplementationHash());
				testDetails.setLocation(predecessor.getLocation());
				testDetails.setLocationWithComment(predecessor.getLocationWithComment());
				testDetails.setProperties(predecessor.getProperties());
			}
		}

		// This comparison runs after the carried-over fields have been copied in, so copied values
		// never count as changes.
		boolean implementationOrContentChanged = hasImplementationOrContentChanged(testDetails, predecessor);
		if (implementationOrContentChanged) {
			testDetails.setLastChangedTimestamp(lastChangedCommit.getTimestamp());
		} else {
			// This branch runs only when predecessor is non-null, because a null predecessor
			// always counts as changed. The timestamp of the last real change is kept.
			testDetails.setLastChangedTimestamp(predecessor.getLastChangedTimestamp());
		}

		// When only the location changed, the entry is still written, but with its old lastChanged
		// timestamp.
		if (predecessor == null || implementationOrContentChanged || hasLocationChanged(testDetails, predecessor)) {
			return Optional.of(testDetails);
		}
		return Optional.empty();
	}

	private static boolean hasImplementationOrContentChanged(TestDetails testDetails, TestDetails predecessor) {
		// Objects.equals treats two nulls as equal, so a missing hash on both sides is not a
		// change.
		return predecessor == null
				|| !Objects.equals(testDetails.getContent(), predecessor.getContent())
				|| !Objects.equals(testDetails.getImplementationHash(), predecessor.getImplementationHash());
	}

	private static boolean hasLocationChanged(TestDetails testDetails, TestDetails predecessor) {
		return predecessor != null
				&& (!Objects.equals(testDetails.getLocation(), predecessor.getLocation())
				|| !Objects.equals(testDetails.getLocationWithComment(), predecessor.getLocationWithComment()));
	}

	/** Removes all {@link TestDetails} for the deleted test paths. */
	public void removeTestDetails(List<UniformPath> deletedTests) throws StorageException {
		removeValuesForUniformPaths(deletedTests);
	}
}
