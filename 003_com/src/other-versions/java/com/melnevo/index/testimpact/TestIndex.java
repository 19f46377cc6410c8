package com.melnevo.index.testimpact;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
 * An index to store details about all tests on uniform paths.
 */
@Index(name = TestIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class TestIndex extends SerializationBasedValueIndex<TestDetails> implements IProjectIndex, IUniformPathKeyIndex<TestDetails> {

	/**
	 * Key of the metafile for the tests index
	 */
	public static final String INDEX_NAME = "tests";

	/**
	 * @param store The store for the index
	 */
	public TestIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns all tests in this index.
	 */
	public List<UniformPath> getAllTests() throws StorageException {
		List<String> tests = new ArrayList<>();
		// An empty prefix matches every key, so this collects all test paths stored in the index.
		store.scanKeys("", new StringKeyCollectingCallback(tests));
		return UniformPathCompatibilityUtil.convertCollection(tests);
	}

	/**
	 * Returns all test details with uniform paths as keys.
	 */
	@VisibleForTesting
	public Map<String, TestDetails> getAllTestDetails() throws StorageException {
		List<UniformPath> allTests = getAllTests();
		List<TestDetails> testDetails = getValuesForUniformPaths(allTests);
		// Zipping relies on the values being returned in the same order as allTests.
		return CollectionUtils.zipAsMap(CollectionUtils.map(allTests, UniformPath::toString), testDetails);
	}

	/** Returns the test details for the given test UniformPath. */
	public TestDetails getTestDetails(UniformPath uniformPath) throws StorageException {
		return getValue(uniformPath);
	}

	/** Returns the test details for the given tests, in the same order. */
	public List<TestDetails> getTestDetailsForUniformPaths(List<UniformPath> uniformPaths) throws StorageException {
		return getValuesForUniformPaths(uniformPaths);
	}

	/** Returns the test details for the given tests, in the same order. */
	public List<TestDetails> getTestDetails(List<String> uniformPaths) throws StorageException {
		return getValues(uniformPaths);
	}

	/**
	 * Sets the test details for the given tests. The pairlist should have the
	 * uniform path of the test and its content. Overrides old test details.
	 * <p>
	 * The new TestDetails may insert information about an updated implementation,
	 * while they don't change the actual content of the test method. If the new
	 * test details carry an implementation hash, the old
	 * {@link TestDetails#getContent()} of the stored value is kept; otherwise the
	 * old implementation hash and location are kept. Only changed test details
	 * are written.
	 */
	public void setTestDetails(CommitDescriptor lastChangedCommit,
							   PairList<String, TestDetails> uniformPathsAndTestDetails) throws StorageException {
		PairList<String, TestDetails> uniformPathsAndTestDetailsToUpdate = new PairList<>();
		// previousValues is aligned by index with the input pairs. An entry is null where no value
		// was stored before.
		List<TestDetails> previousValues = getValues(uniformPathsAndTestDetails.extractFirstList());

		for (int i = 0; i < uniformPathsAndTestDetails.size(); i++) {
			String uniformPath = uniformPathsAndTestDetails.getFirst(i);
			TestDetails testDetails = uniformPathsAndTestDetails.getSecond(i);

			TestDetails predecessor = previousValues.get(i);

			// The timestamp is set on every entry but is not part of the change check below. A
			// change that only moves the timestamp is therefore not written.
			testDetails.setLastChangedTimestamp(lastChangedCommit.getTimestamp());
			if (predecessor != null) {
				// An entry that carries an implementation hash takes the stored content. One
				// without a hash takes the stored hash and location. This way neither kind of
				// update erases the other's data.
				if (testDetails.getImplementationHash() != null) {
					testDetails.setContent(predecessor.getContent());
				} else {
					testDetails.setImplementationHash(predecessor.getImplementationHash());
					testDetails.setLocation(predecessor.getLocation());
				}
			}

			// New tests are always written. Existing ones are written only when content, hash or
			// location differ from the stored value.
			if (predecessor == null ||
					!Objects.equals(testDetails.getContent(), predecessor.getContent()) ||
					!Objects.equals(testDetails.getImplementationHash(), predecessor.getImplementationHash()) ||
					!Objects.equals(testDetails.getLocation(), predecessor.getLocation())) {
				uniformPathsAndTestDetailsToUpdate.add(uniformPath, testDetails);
			}
		}

		// Only the filtered pairs are written, so an empty list leaves the store untouched.
		setValues(uniformPathsAndTestDetailsToUpdate);
	}

	/** Removes the test details for the given tests. */
	public void removeTestDetails(List<String> deletedTests) throws StorageException {
		removeValues(deletedTests);
	}

}
