package com.melnevo.index.testgap.dotnet;

import com.melnevo.index.testgap.MethodLocation;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Maps the methods of a .NET program version, as named in its symbol files (version and method identifier), to the
 * locations of the methods in the source code. The program versions themselves are kept in the
 * {@link DotNetVersionIndex}.
 */
@Index(name = DotNetMethodMappingIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class DotNetMethodMappingIndex extends SerializationBasedValueIndex<MethodLocation> implements IProjectIndex {

	/** Name of the index in the project scope. */
	public static final String INDEX_NAME = "dot-net-method-mappings";

	/** Constructor. */
	public DotNetMethodMappingIndex(IStore store) {
		// All reads and writes of MethodLocation values go through SerializationBasedValueIndex.
		// This class adds only the name and the storage options.
		super(store);
	}
}
