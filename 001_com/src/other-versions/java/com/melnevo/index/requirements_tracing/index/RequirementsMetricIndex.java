package com.melnevo.index.requirements_tracing.index;

import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A {@link SerializationBasedValueIndexBase} which stores {@link IssueMetricDescriptor} instances for requirements.
 */
@Index(name = RequirementsMetricIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.NO_ROLLBACK })
public class RequirementsMetricIndex extends SerializationBasedValueIndexBase<IssueMetricDescriptor> implements
		IProjectIndex {

	/** The prefix for all requirements used as uniform path prefix. */
	public static final String REQUIREMENT_METRIC_PATH_PREFIX = UniformPath.EType.REQUIREMENTS.getPrefix();

	/** The prefix for all requirements used as uniform path prefix including the separator. */
	public static final String REQUIREMENT_METRIC_PATH_PREFIX_WITH_SEPARATOR = REQUIREMENT_METRIC_PATH_PREFIX
			+ UniformPathUtils.SEPARATOR;

	/** The name of the index. */
	public static final String INDEX_NAME = "requirement-metrics";

	/** Name of the requirement metric. */
	public static final String METRIC_NAME = "Requirements";

	/**
	 * The constructor.
	 */
	public RequirementsMetricIndex(IStore store) {
		// Unlike the other requirement indexes, this one carries the BACKUP option and is not
		// commit isolated.
		super(store);
	}
}
