/*
 * Declares a project-level value index that holds IssueMetricDescriptor values through a
 * serialization-based parent class. It is registered under the name "spec-item-metrics" with
 * compressed storage, backup and no rollback. Its constants expose the uniform-path prefix for
 * specification items, that prefix joined with the path separator, and a metric display name.
 */
package com.melnevo.index.requirements_tracing.index;

import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Index used for storing metrics for specification items.
 */
@Index(name = SpecItemMetricIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.NO_ROLLBACK })
public class SpecItemMetricIndex extends SerializationBasedValueIndex<IssueMetricDescriptor> implements IProjectIndex {

	/** {@link UniformPath} prefix of specification item metrics. */
	public static final String SPEC_ITEM_METRIC_PATH_PREFIX = UniformPath.EType.SPEC_ITEMS.getPrefix();

	/** {@link SpecItemMetricIndex#SPEC_ITEM_METRIC_PATH_PREFIX} followed by the path separator. */
	public static final String SPEC_ITEM_METRIC_PATH_PREFIX_WITH_SEPARATOR = SPEC_ITEM_METRIC_PATH_PREFIX
			+ UniformPathUtils.SEPARATOR;

	/** Index name. */
	public static final String INDEX_NAME = "spec-item-metrics";

	/** Metric name. */
	public static final String METRIC_NAME = "Spec Items";

	/** Constructor. */
	public SpecItemMetricIndex(IStore store) {
		// Storage is left entirely to the serialization-based parent. This class keeps no fields
		// beyond its static constants, so reads and writes go through that parent using the given
		// store.
		super(store);
	}

}
