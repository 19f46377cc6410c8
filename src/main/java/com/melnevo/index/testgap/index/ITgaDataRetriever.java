package com.melnevo.index.testgap.index;

import org.solmerio.engine.persistence.store.StorageException;

/** Fetches the methods a test gap request is about, with their change and test information, not yet assessed. */
public interface ITgaDataRetriever {

	/** Fetches the data. */
	UnassessedTestGapData fetchData() throws StorageException;
}
