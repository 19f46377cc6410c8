/*
 * Declares a compressed, branched project index named "license" that stores one LicenseInfoElement
 * per key, inheriting all reads and writes from SerializationBasedValueIndex.
 */
package com.melnevo.index.audit.analysis.copyrightlicense;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index for files containing copyright license information.
 */
@Index(name = CopyrightLicenseIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CopyrightLicenseIndex extends SerializationBasedValueIndex<LicenseInfoElement> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "license";

	/** Constructor */
	public CopyrightLicenseIndex(IStore store) {
		// This only hands the store to the serialization-based base class; the class keeps no
		// state of its own.
		super(store);
	}
}
