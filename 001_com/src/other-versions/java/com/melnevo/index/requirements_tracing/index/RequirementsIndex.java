package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.requirements_tracing.model.Requirement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A {@link SerializationBasedValueIndexBase} which stores a {@link Requirement} instance by the id of the requirement.
 * The index contains only the latest known version of the requirement.
 */
@Index(name = RequirementsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED })
public class RequirementsIndex extends SerializationBasedValueIndexBase<Requirement> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "requirements";

	/**
	 * Creates a requirements index on the given store.
	 */
	public RequirementsIndex(IStore store) {
		super(store);
	}

	/** Stores a new map holding a {@link Requirement} instance for each id of a requirement. */
	public void storeRequirements(List<Requirement> requirements) throws StorageException {
		// On duplicate ids, the last requirement in the list wins.
		Map<String, Requirement> requirementsById = new HashMap<>();
		for (Requirement requirement : requirements) {
			requirementsById.put(requirement.getId(), requirement);
		}
		PairList<String, Requirement> keysAndValues = new PairList<>(requirementsById);
		// Replaces the values with this map, keeping only the latest known version per id.
		setValues(keysAndValues);
	}

	/** @return the requirement for the given id. */
	public Requirement getRequirement(String id) throws StorageException {
		// Looks up the latest stored version of the requirement by its id.
		return getValue(id);
	}
}
