package com.melnevo.index.external;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Base class for indices of externally uploaded data whose commit info is associated with the commit of the upload.
 */
public abstract class CommitAssociatedExternalUploadIndexBase<COMMIT extends CommitAssociatedObjectBase>
		extends ExternalUploadIndexBase<COMMIT> {

	/** {@inheritDoc} */
	protected CommitAssociatedExternalUploadIndexBase(IStore store) {
		// Commit info handling is inherited unchanged; only the commit info type is narrowed.
		super(store);
	}
}
