package com.melnevo.index.issue_reference;

import java.util.ArrayList;

import org.solmerio.engine.index.issue_reference.IssueReference;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index storing list of {@link IssueReference} in uniform resource token range and path maximum token range
 **/
@Index(name = "issue-references", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class IssueReferenceIndex extends SerializationBasedValueIndexBase<ArrayList<IssueReference>>
		implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "issue-references";

	/** Constructor */
	public IssueReferenceIndex(IStore store) {
		// Keyed by uniform path; each value mixes ISSUE and REQUIREMENT references, told apart by
		// their type.
		super(store);
	}
}
