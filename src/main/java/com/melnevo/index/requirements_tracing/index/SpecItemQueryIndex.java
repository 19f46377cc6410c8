package com.melnevo.index.requirements_tracing.index;

import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Stores {@link org.solmerio.engine.index.issue.StoredQueryDescriptor}s */
@Index(name = SpecItemQueryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK })
public class SpecItemQueryIndex extends LastChangeTrackingValueIndexBase<StoredQueryDescriptor> implements IProjectIndex {

	/** The path prefix for synthetic resource paths. */
	public static final String SPEC_ITEM_QUERY_PATH_PREFIX = UniformPath.EType.SPEC_ITEMS.getPrefix();

	/**
	 * The path prefix for synthetic resource paths that includes {@link UniformPathUtils#SEPARATOR}.
	 * Can be used to conveniently create whole paths with an ID.
	 */
	public static final String SPEC_ITEM_QUERY_PATH_PREFIX_WITH_SEPARATOR = SPEC_ITEM_QUERY_PATH_PREFIX + UniformPathUtils.SEPARATOR;

	/** The name of this index */
	public static final String INDEX_NAME = "spec-item-queries";

	/** Constructor */
	public SpecItemQueryIndex(IStore store) {
		// Unlike the other spec item indexes, this one uses the BACKUP option, so stored queries
		// are included in backups. Last-change tracking comes from the base class.
		super(store);
	}
}
