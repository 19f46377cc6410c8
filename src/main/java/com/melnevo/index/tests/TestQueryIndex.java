package com.melnevo.index.tests;

import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Index holding stored queries that can be used to constrain the set of tests.
 */
@Index(name = TestQueryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK })
public class TestQueryIndex extends LastChangeTrackingValueIndexBase<StoredQueryDescriptor> implements IProjectIndex {

	/** Name of the index */
	public static final String INDEX_NAME = "test-queries";

	/** The prefix path used for a test query descriptor. */
	public static final String TEST_QUERY_PATH_PREFIX = UniformPath.EType.TEST_QUERY.getPrefix();

	/**
	 * Building block of all uniform query paths for test queries. Includes prefix and separator so that querying
	 * everything under the query root path is possible.
	 */
	public static final String TEST_QUERY_PATH_PREFIX_WITH_SEPARATOR = TEST_QUERY_PATH_PREFIX
			+ UniformPathUtils.SEPARATOR;

	/** Constructor */
	public TestQueryIndex(IStore store) {
		// The index name and its storage options (compressed, backup, no rollback) are declared in
		// the Index annotation. The constructor only hands the store to the base class.
		super(store);
	}
}
