/*
 * Keeps timestamped requirement history records, with compressed storage that is isolated per
 * commit and never rolled back. Keys and values are read through one RequirementDescriber shared
 * by all instances. storeRequirements passes the timestamped pairs straight to the base store, and
 * performRollback deliberately does nothing.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.requirements_tracing.model.Requirement;

import java.util.Map;

import org.solmerio.engine.index.issue.IssueHistoryIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * History index for requirements.
 */
@Index(name = RequirementsHistoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED })
public class RequirementsHistoryIndex extends IssueHistoryIndexBase<Requirement> implements IProjectIndex {

	/** Name under which the index is registered. */
	public static final String INDEX_NAME = "requirement-history";

	// A single static describer serves every index instance, so it must hold no per-project state.
	private static final IKeyedObjectDescriber<Requirement> DESCRIBER = new RequirementDescriber();

	/** Constructor. */
	public RequirementsHistoryIndex(IStore store) {
		super(store, DESCRIBER);
	}

	/**
	 * Does nothing, as this index is stored with
	 * {@link EStorageOption#NO_ROLLBACK}.
	 */
	public void performRollback(Map<String, Long> timestampByBranch) {
		// do nothing
	}

	// Each pair links a last-updated timestamp to a requirement; writing is left entirely to the
	// base class.
	public void storeRequirements(PairList<Long, Requirement> requirementsWithLastUpdatedTimestamp)
			throws StorageException {
		store(requirementsWithLastUpdatedTimestamp);
	}
}
