/*
 * Declares the branched and compressed project index named "code-ownership", which stores
 * CodeOwnershipData values; storage and serialization are handled by the
 * SerializationBasedValueIndex base through the given store.
 */
package com.melnevo.index.code_ownership;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index storing Code Ownership data.
 */
@Index(name = CodeOwnershipIndex.INDEX_NAME, options = {EStorageOption.BRANCHED, EStorageOption.COMPRESSED})
public class CodeOwnershipIndex extends SerializationBasedValueIndex<CodeOwnershipData> implements IProjectIndex {

    /** The name of the index. */
    public static final String INDEX_NAME = "code-ownership";

    public CodeOwnershipIndex(IStore store) {
        super(store);
    }
}
