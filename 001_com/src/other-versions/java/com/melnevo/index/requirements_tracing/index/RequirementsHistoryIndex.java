package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.requirements_tracing.model.Requirement;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.issue.IssueDescriber;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A {@link KeyedObjectIndexBase} which stores a {@link Requirement} instance per call of
 * {@link #storeRequirements(List)} for each requirement that differs from the one stored immediately before.
 */
@Index(name = RequirementsHistoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED })
public class RequirementsHistoryIndex extends KeyedObjectIndexBase<Requirement> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "requirement-history";

	/** Describer used by the issue indexes to compute keys. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static final IKeyedObjectDescriber<Requirement> DESCRIBER = (IKeyedObjectDescriber) new IssueDescriber();

	/**
	 * Creates a requirements history index on the given store.
	 */
	public RequirementsHistoryIndex(IStore store) {
		super(store, DESCRIBER);
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) {
		// no explicit rollback is performed, since the index is expected
		// never to be rolled back (see @Index option NO_ROLLBACK).
	}

	/**
	 * Stores a new {@link PairList} holding a {@link Requirement} instance for each requirement whose representation
	 * differs from the one previously stored under the same id.
	 */
	public void storeRequirements(List<Requirement> requirements) throws StorageException {
		// All entries of one call share a single timestamp, so one synchronization run forms one
		// batch in the history.
		PairList<Long, Requirement> requirementByTimestamp = new PairList<>();
		// We require that all requirements have the same timestamp,
		// regardless of when they are added in the history. This makes
		// rollbacks easier and iterating over requirements of a single
		// project execution fast.
		long timestamp = System.currentTimeMillis();
		for (Requirement requirement : requirements) {
			// Compared only against the latest stored version for this id, so a requirement
			// changing back to an older state is stored again.
			Requirement previous = getById(requirement.getId());
			// A requirement with no previous entry is always stored.
			if (previous != null && previous.equals(requirement)) {
				// requirement already exists, and is identical to the stored
				// one => no need to store it again
				continue;
			}

			// Unchanged requirements are skipped, so an empty or unchanged input stores an empty
			// batch.
			requirementByTimestamp.add(timestamp, requirement);
		}
		store(requirementByTimestamp);
	}
}
