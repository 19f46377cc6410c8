package com.melnevo.index.reviews;

import com.melnevo.index.external.CommitAssociatedExternalUploadIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** A branch aware index which stores {@link ElementReviewCommit}s as a staging area for uploaded element reviews. */
@Index(name = ElementReviewUploadIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.BACKUP,
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ElementReviewUploadIndex extends CommitAssociatedExternalUploadIndexBase<ElementReviewCommit> {

	/** Index name constant */
	public static final String INDEX_NAME = "element-review-uploads";

	/** Constructor */
	public ElementReviewUploadIndex(IStore store) {
		// The index name and storage options, branched and without rollback, come from the
		// annotation. The constructor only passes the store to the base class.
		super(store);
	}
}
