package com.melnevo.index.issues;

import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Index holding stored queries that can be used to constrain the set of issues.
 */
@Index(name = IssueQueryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK })
public class IssueQueryIndex extends LastChangeTrackingValueIndexBase<StoredQueryDescriptor>
		implements IProjectIndex {

	/** Name of the index */
	public static final String INDEX_NAME = "issue-queries";

	/** The prefix path used for an issue query descriptor. */
	public static final String ISSUE_QUERY_PATH_PREFIX = UniformPath.EType.ISSUES.getPrefix();

	/**
	 * Building block of all uniform query paths for query artifacts. Includes prefix and separator so that querying
	 * everything under the query root path is possible.
	 */
	public static final String ISSUE_QUERY_PATH_PREFIX_WITH_SEPARATOR = ISSUE_QUERY_PATH_PREFIX
			+ UniformPathUtils.SEPARATOR;

	/**
	 * Constructor
	 */
	public IssueQueryIndex(IStore store) {
		// Last-change tracking and storage options come from the superclass and the Index
		// annotation.
		super(store);
	}

}
