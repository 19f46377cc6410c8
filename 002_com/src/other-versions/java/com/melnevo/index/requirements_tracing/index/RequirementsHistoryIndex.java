package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.requirements_tracing.model.Requirement;

import java.util.Map;

import org.solmerio.engine.index.issue.IssueDescriber;
import org.solmerio.engine.index.issue.IssueHistoryIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the history of retrieved {@link Requirement}s in the ALM tool. See {@link RequirementsIndex} for storing them
 * without history.
 */
@Index(name = RequirementsHistoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK, EStorageOption.COMMIT_ISOLATED })
public class RequirementsHistoryIndex extends IssueHistoryIndexBase<Requirement> implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "requirement-history";

	/** A {@link IKeyedObjectDescriber} for describing the requirements instance. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static final IKeyedObjectDescriber<Requirement> DESCRIBER = (IKeyedObjectDescriber) new IssueDescriber();

	/**
	 * Constructor
	 * 
	 * @param store
	 *            the store to operate on
	 */
	public RequirementsHistoryIndex(IStore store) {
		// All requirement history entries are described by the generic issue describer, cast
		// through a raw type.
		super(store, DESCRIBER);
	}

	/** Does nothing, since this index is not rolled back. */
	public void performRollback(Map<String, Long> timestampByBranch) {
	}

	/**
	 * Stores the given map of (time stamp, requirement) pairs where each requirement is valid at the time of the
	 * timestamp.
	 */
	public void storeRequirements(PairList<Long, Requirement> requirementsWithLastUpdatedTimestamp)
			throws StorageException {
		// Each requirement is stored under its own timestamp, so several versions of one
		// requirement can exist side by side.
		store(requirementsWithLastUpdatedTimestamp);
	}
}
