package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.requirements_tracing.model.Requirement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index that keeps an up-to-date configuration of requirements from an ALM tool. Only stores the latest state of the
 * corresponding ALM item, more detailed history of requirements is stored in {@link RequirementsHistoryIndex}.
 * 
 */
@Index(name = RequirementsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK, EStorageOption.COMMIT_ISOLATED })
public class RequirementsIndex extends IssueIndexBase<Requirement> implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "requirements";

	/** Constructor */
	public RequirementsIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the list of {@link Requirement}s in the index, updating existing {@link Requirement}s or adding new if not
	 * existing yet.
	 */
	public void storeRequirements(List<Requirement> requirements) throws StorageException {
		// Keying by ID makes later entries with the same ID win, so duplicates in the input leave
		// only the last one.
		Map<String, Requirement> requirementsById = new HashMap<String, Requirement>();

		for (Requirement requirement : requirements) {
			requirementsById.put(requirement.getId(), requirement);
		}

		// Only the IDs given here are written; requirements already in the index with other IDs
		// are kept unchanged.
		PairList<String, Requirement> keysAndValues = new PairList<String, Requirement>(requirementsById);
		setValues(keysAndValues);
	}

	/** Returns the {@link Requirement} with the given ID from the index or null if none found. */
	public Requirement getRequirement(String id) throws StorageException {
		// Returns null for an unknown ID instead of throwing.
		return getValue(id);
	}
}
