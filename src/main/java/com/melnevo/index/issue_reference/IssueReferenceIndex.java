package com.melnevo.index.issue_reference;

import java.util.ArrayList;

import org.solmerio.engine.index.issue_reference.IssueReference;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Contains all kinds of issue references. For each file, it stores a list of all
 * issue references including details like where the references are located in
 * the file.
 */
@Index(name = IssueReferenceIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class IssueReferenceIndex extends SerializationBasedValueIndex<ArrayList<IssueReference>>
		implements IProjectIndex {

	// Keys are uniform paths; each value lists the issue references found in that file.
	public static final String INDEX_NAME = "issue-references";

	public IssueReferenceIndex(IStore store) {
		super(store);
	}
}
