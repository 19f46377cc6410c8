package com.melnevo.index.reviews;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * An index storing the overall code review status per uniform path.
 */
@Index(name = ElementReviewStatusIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class ElementReviewStatusIndex extends LastChangeTrackingValueIndexBase<ElementReviewStatus>
		implements IProjectIndex, IUniformPathKeyIndex<ElementReviewStatus> {

	/** The name of this index. */
	public static final String INDEX_NAME = "review-status";

	/** Create a new index using the given store. */
	public ElementReviewStatusIndex(IStore store) {
		super(store);
	}
}
