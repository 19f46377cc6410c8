package com.melnevo.index.testimpact;

import java.util.List;
import java.util.StringJoiner;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Index for all currently ongoing or not yet integrated tests for SAP.
 */
@Index(name = TemporarySapTestInfoIndex.INDEX_NAME)
public class TemporarySapTestInfoIndex extends ValueIndexBase<ManualSapTestInfo> implements IGlobalIndex {

	/** The index name */
	public static final String INDEX_NAME = "sap-tests";

	/** The separator to use for joining a key from the user, the project and a timestamp. */
	private static final String KEY_SEPARATOR = "#!#";

	/** Creates a new index on the given store. */
	public TemporarySapTestInfoIndex(IStore store) {
		super(store);
	}

	/** Returns all tests which are ready to be fetched */
	public List<ManualSapTestInfo> getTestsToBeFetched() throws StorageException {
		return getAllTestsByPredicate(ManualSapTestInfo::isReadyToBeFetched);
	}

	/**
	 * Updates the corresponding users task with the new data. Throws an exception if not exactly one test is found.
	 */
	public ManualSapTestInfo update(ManualSapTestInfo testInfoWithNewMetadata, boolean paused, boolean readyToFetch)
			throws StorageException {
		List<ManualSapTestInfo> entriesForUserAndProject = getUnfinishedTestsStartingWith(
				makeKeyPrefix(testInfoWithNewMetadata) + KEY_SEPARATOR);

		// Exactly one unfinished entry is expected for each user and project prefix; zero and more
		// than one fail in separate checks.
		CCSMAssert.isFalse(entriesForUserAndProject.size() == 0,
				"Currently no SAP test execution for this user and project running.");
		CCSMAssert.isTrue(entriesForUserAndProject.size() == 1,
				"Inconsistent index state. Should only hold one SAP test execution per user and project.");

		ManualSapTestInfo testInfo = entriesForUserAndProject.get(0);
		testInfo.update(testInfoWithNewMetadata);
		// Ending a run does not skip the pause step: the timer is still paused or resumed
		// afterwards.
		if (readyToFetch) {
			testInfo.setAsEnded();
		}

		if (paused) {
			testInfo.pauseTimer();
		} else {
			testInfo.resumeTimer();
		}

		// The stored value is written again under the key built from its own fields.
		setValue(testInfo.makeKey(), testInfo);

		return testInfo;
	}

	/** Removes all tests which are considered old. */
	public void removeOldAndIntegratedReports() throws StorageException {
		for (ManualSapTestInfo testEntry : getAllTestsByPredicate(ManualSapTestInfo::isOld)) {
			removeValue(testEntry.makeKey());
		}
	}

	/** Returns all unfinished tests whose key starts with the given prefix. */
	public List<ManualSapTestInfo> getUnfinishedTestsStartingWith(String keyPrefix) throws StorageException {
		// The prefix has no trailing separator, so a prefix like "a#!#p" also matches keys for
		// project ids that begin with "p".
		return CollectionUtils.filter(getEntriesStartingWith(keyPrefix).getSecondList(), ManualSapTestInfo::isUnfinished);
	}

	private List<ManualSapTestInfo> getAllTestsByPredicate(Predicate<? super ManualSapTestInfo> filter) throws StorageException {
		return CollectionUtils.filter(getAllEntries().getSecondList(), filter);
	}

	@Override
	protected byte[] valueToByteArray(ManualSapTestInfo value) throws StorageException {
		return StorageUtils.serialize(value);
	}

	@Override
	protected ManualSapTestInfo byteArrayToValue(byte[] bytes) throws StorageException {
		return (ManualSapTestInfo) StorageUtils.deserialize(bytes);
	}

	/** Returns a common prefix used for all keys of the same Sap user and project. */
	public static String makeKeyPrefix(ManualSapTestInfo testInfo) {
		// Example: user "u" and project "p" give "u#!#p"; makeKey then gives "u#!#p#!#42" for a
		// start timestamp of 42.
		return new StringJoiner(KEY_SEPARATOR).add(testInfo.getExecutingUser()).add(testInfo.getProjectId()).toString();
	}

	/** Returns key starting with the Sap user's name and the project id, followed by the start timestamp. */
	public static String makeKey(ManualSapTestInfo testInfo) {
		return new StringJoiner(KEY_SEPARATOR).add(makeKeyPrefix(testInfo))
				.add(Long.toString(testInfo.getStartTimestamp())).toString();
	}
}
