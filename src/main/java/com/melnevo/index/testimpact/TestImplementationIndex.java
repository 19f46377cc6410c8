package com.melnevo.index.testimpact;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Index for the detected test implementation locations (test methods).
 */
@Index(name = "tests", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TestImplementationIndex extends SerializationBasedValueIndex<TestImplementation>
		implements IProjectIndex, IUniformPathKeyIndex<TestImplementation> {

	/** The name of this index. */
	public static final String INDEX_NAME = "tests";

	/** Constructor. */
	public TestImplementationIndex(IStore store) {
		super(store);
	}

	/** Returns all test implementations for the given commit. */
	public Map<UniformPath, TestImplementation> getAllTestImplementations() throws StorageException {
		// Keys are converted from stored strings to uniform paths.
		return getAllEntries().mapFirst(UniformPathCompatibilityUtil::convert)
				.toMap();
	}

	/**
	 * Returns the test implementation with the given uniform path or <code>null</code> if there is no such.
	 */
	public TestImplementation getTestImplementation(UniformPath uniformPath)
			throws StorageException {
		return getValue(uniformPath);
	}

	/**
	 * Returns a list of test implementation with the given uniform path or <code>null</code> at the index of
	 * non-existing uniformPaths from the input list.
	 */
	public List<TestImplementation> getTestImplementations(List<String> uniformPaths)
			throws StorageException {
		return getValues(uniformPaths);
	}

	/** Sets the given uniformPaths with the given test implementations. */
	public void setTestImplementation(CommitDescriptor lastChangedCommit,
			PairList<UniformPath, TestImplementation> uniformPathsAndTestImplementations) throws StorageException {
		PairList<UniformPath, TestImplementation> uniformPathsAndTestImplementationsToUpdate = new PairList<>();

		// Previous values come back in input order, with null where no implementation existed.
		List<TestImplementation> previousValues = getValuesForUniformPaths(uniformPathsAndTestImplementations.extractFirstList());
		for (int i = 0; i < uniformPathsAndTestImplementations.size(); i++) {
			UniformPath uniformPath = uniformPathsAndTestImplementations.getFirst(i);
			TestImplementation testImplementation = uniformPathsAndTestImplementations.getSecond(i);
			TestImplementation predecessor = previousValues.get(i);
			// Unchanged implementations are skipped, so their stored timestamp and value stay as
			// they are.
			if (predecessor == null || hasChanged(predecessor, testImplementation)) {

				// only copy changed location in case hash did not change
				if (predecessor != null && !hasImplementationChanged(testImplementation, predecessor)) {
					testImplementation.setLastImplementationHashChangedTimestamp(
							predecessor.getLastImplementationHashChangedTimestamp());
				} else {
					testImplementation.setLastImplementationHashChangedTimestamp(lastChangedCommit.getTimestamp());
				}

				uniformPathsAndTestImplementationsToUpdate.add(uniformPath, testImplementation);
			}
		}

		// Writes only new or changed entries; an empty list writes nothing.
		setValuesForUniformPaths(uniformPathsAndTestImplementationsToUpdate);
	}

	// Any difference in hash, properties, location or commented location counts as a change.
	private static boolean hasChanged(@NonNull TestImplementation predecessor, @NonNull TestImplementation testImplementation) {
		return hasImplementationChanged(testImplementation, predecessor)
				|| hasPropertiesChanged(testImplementation, predecessor)
				|| hasLocationChanged(testImplementation, predecessor);
	}

	private static boolean hasImplementationChanged(TestImplementation testImplementation,
			@NonNull TestImplementation predecessor) {
		return !Objects.equals(testImplementation.getImplementationHash(), predecessor.getImplementationHash());
	}

	private static boolean hasPropertiesChanged(TestImplementation testImplementation,
			@NonNull TestImplementation predecessor) {
		return !Objects.equals(testImplementation.getProperties(), predecessor.getProperties());
	}

	private static boolean hasLocationChanged(TestImplementation testImplementation,
			@NonNull TestImplementation predecessor) {
		return !Objects.equals(testImplementation.getLocation(),
				predecessor.getLocation()) || !Objects.equals(
				testImplementation.getLocationWithComment(), predecessor.getLocationWithComment());
	}

	/**
	 * Removes the {@link TestImplementation} for the given deleted tests.
	 */
	public void removeTestImplementations(List<String> deletedTests) throws StorageException {
		removeValues(deletedTests);
	}
}
