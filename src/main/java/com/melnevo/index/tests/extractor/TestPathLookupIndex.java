/*
 * Sets up a path lookup index kept per branch and compressed, built on the shared path lookup base
 * over a given store, with the not-found warning hook left empty.
 */
package com.melnevo.index.tests.extractor;

import org.solmerio.engine.index.core.PathLookupIndexBase;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

@Index(name = TestPathLookupIndex.INDEX_NAME, options = {
		EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED
})
public class TestPathLookupIndex extends PathLookupIndexBase {

	// The class annotation reads this constant, so changing its value changes the name under which
	// the index is stored.
	public static final String INDEX_NAME = "test-path-lookup";

	public TestPathLookupIndex(IStore store) {
		super(store);
	}

	/**
	 * Paths that are not found are not reported.
	 */
	@Override
	protected void warnNotFound(String path) {
	}
}
