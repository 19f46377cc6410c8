package com.melnevo.index.code_change;

import java.io.Serializable;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extends the {@link SerializationBasedValueIndex} with helpful methods for the
 * {@link TemporaryCodeChangeSynchronizerDataIndex}.
 */
public abstract class TemporaryCodeChangeIndexBase<T extends Serializable> extends SerializationBasedValueIndex<T>
		implements IRollbackableIndex, IProjectIndex {

	/**
	 * Key of the timestamp for which the temporary data is currently stored. This key is
	 * nevertheless classified by the branch, so that we can also
	 * store branch-related keys like not-yet-matched methods in the same index.
	 */
	private static final String ANALYZED_TIMESTAMP_KEY = "analysis-timestamp";

	/** Separator between branch and data-specific keys. */
	protected static final String KEY_SEPARATOR = "-_##-##_-";

	/**
	 * Constructor.
	 */
	protected TemporaryCodeChangeIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Clears the data associated with the given branch.
	 */
	public void clear(String branch) throws StorageException {
		// An empty data key gives the prefix "branch" + separator, which covers every key of that
		// branch, including the stored timestamp.
		store.removeByPrefix(StringUtils.stringToBytes(makeKey(branch, "")));
	}

	/**
	 * Gets the timestamp of the currently stored data for the branch of the given
	 * commit
	 */
	public Long getCurrentTimestamp(CommitDescriptor commit) throws StorageException {
		return getCurrentTimestamp(commit.getBranchName());
	}

	private Long getCurrentTimestamp(String branch) throws StorageException {
		return getSerializable(branch, ANALYZED_TIMESTAMP_KEY);
	}

	/**
	 * Clears the data of each branch whose current timestamp is above the given
	 * rollback timestamp, since the analysis up to that timestamp has not been
	 * finished.
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		// A branch without a stored timestamp is left untouched. Data is cleared only when its
		// timestamp is strictly later than the rollback time; an equal timestamp is kept.
		for (String branch : timestampByBranch.keySet()) {
			Long currentTimestamp = getCurrentTimestamp(branch);
			if ((currentTimestamp != null) && (currentTimestamp > timestampByBranch.get(branch))) {
				// The analysis has not been finished
				clear(branch);
			}
		}
	}

	/**
	 * Sets the currently analyzed commit. This is needed to mark that we are
	 * currently analyzing a commit. See {@link #performRollback(Map)} and
	 * {@link #makeKey(String, String)}.
	 */
	public void setCurrentCommit(CommitDescriptor commit) throws StorageException {
		setSerializable(commit.getBranchName(), ANALYZED_TIMESTAMP_KEY, commit.getTimestamp());
	}

	/**
	 * Creates a key given the branch and any unique data-specific key. We enforce
	 * that all keys used by this index are prefixed with the currently
	 * analyzed branch because this allows us to safely clear the index via deleting
	 * keys by prefix.
	 */
	protected static String makeKey(String branchName, String dataSpecificKey) {
		// With branch "main" and key "x" the result is "main-_##-##_-x". A branch name that is
		// itself a prefix of another plus the separator would share the cleared prefix.
		return branchName + KEY_SEPARATOR + dataSpecificKey;
	}

	/**
	 * Returns the item associated with the given key according to
	 * {@link #makeKey(String, String)}.
	 */
	@SuppressWarnings("unchecked")
	protected <S extends Serializable> S getSerializable(String currentBranch, String key) throws StorageException {
		// The cast is not checked here; the caller's target type must match what was stored under
		// this key, or a ClassCastException follows at the call site.
		return (S) StorageUtils.deserialize(store.getWithString(makeKey(currentBranch, key)));
	}

	/**
	 * Sets the item associated with the given key according to
	 * {@link #makeKey(String, String)}.
	 */
	protected void setSerializable(String currentBranch, String key, Serializable item) throws StorageException {
		store.putWithString(makeKey(currentBranch, key), StorageUtils.serialize(item));
	}
}
