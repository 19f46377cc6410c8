/*
 * Declares the compressed, commit-isolated index that stores spec items under the name spec-items,
 * inheriting storage from the issue index base and adding only a package-level way to wipe it.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.requirements_tracing.model.SpecItem;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Stores {@link SpecItem}s */
@Index(name = SpecItemIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED })
public class SpecItemIndex extends IssueIndexBase<SpecItem> {

	/** The name of this index */
	public static final String INDEX_NAME = "spec-items";

	/** Constructor */
	public SpecItemIndex(IStore store) {
		super(store);
	}

	/* package */ void clear() throws StorageException {
		// Removes every entry from the backing store; the cleanup trigger in this package calls it
		// together with the other spec item indexes.
		StorageUtils.clearStore(this.store);
	}

}
