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
 * The index for requirement metrics.
 */
@Index(name = RequirementsMetricIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.NO_ROLLBACK})
public class RequirementsMetricIndex extends SerializationBasedValueIndex<IssueMetricDescriptor> implements
		IProjectIndex {

	/**
	 * Common prefix for all metric paths of requirement metrics.
	 */
	public static final String REQUIREMENT_METRIC_PATH_PREFIX = UniformPath.EType.REQUIREMENTS.getPrefix();

	/**
	 * Common prefix for all metric paths of requirement metrics with the path
	 * separator.
	 */
	public static final String REQUIREMENT_METRIC_PATH_PREFIX_WITH_SEPARATOR = REQUIREMENT_METRIC_PATH_PREFIX
			+ UniformPathUtils.SEPARATOR;

	/** Name under which the index is registered. */
	public static final String INDEX_NAME = "requirement-metrics";

	/** Name of the requirement metric. */
	public static final String METRIC_NAME = "Requirements";

	/** Constructor. */
	public RequirementsMetricIndex(IStore store) {
		// This is the only requirement index here also stored with BACKUP. Metric paths begin with
		// REQUIREMENT_METRIC_PATH_PREFIX followed by the separator. Matching on
		// REQUIREMENT_METRIC_PATH_PREFIX_WITH_SEPARATOR therefore excludes paths that merely start
		// with the same text.
		super(store);
	}
}
