package com.melnevo.index.testgap.plsql;

import eu.cqse.solmerio.engine.testgap.melnevo.SourceLocation;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index that maps found hProf methods from the test execution against the occurrences of their used API methods. As a
 * key the method signature in format PACKAGE_API/PROCEDURE.FUNCTION is used. The value is the found location of the
 * method in files
 */
@Index(name = HProfMethodMappingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class HProfMethodMappingIndex extends SerializationBasedValueIndex<SourceLocation> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "hprof-method-mapping";

	/** CreationAccess. */
	public HProfMethodMappingIndex(IStore store) {
		// Keys have the form PACKAGE_API/PROCEDURE.FUNCTION as built by
		// HProfMethodMappingSynchronizer.createMethodKey; values give the file and line range of
		// that method.
		super(store);
	}
}
