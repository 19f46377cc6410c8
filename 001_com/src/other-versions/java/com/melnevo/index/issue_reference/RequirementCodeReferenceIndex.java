/*
 * Declares the branched, compressed index that holds, for each requirement id key, the list of
 * code references that the requirement synchronizer merges in.
 */
package com.melnevo.index.issue_reference;

import java.util.ArrayList;

import org.solmerio.engine.index.issue_reference.RequirementCodeReference;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index storing list of {@link RequirementCodeReference}s for a requirement
 */
@Index(name = "requirement-code-reference", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class RequirementCodeReferenceIndex
		extends SerializationBasedValueIndexBase<ArrayList<RequirementCodeReference>>
		implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "requirement-code-reference";

	/** Constructor */
	public RequirementCodeReferenceIndex(IStore store) {
		// This class adds no state or methods of its own, so every read and write goes through the
		// base class built on this store.
		super(store);
	}
}
