package com.melnevo.index.issues;

import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Index for issue metric values. */
@Index(name = IssueMetricIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.NO_ROLLBACK })
public class IssueMetricIndex extends SerializationBasedValueIndex<IssueMetricDescriptor> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "issue-metrics";

	/** The prefix for a virtual path that denotes issues. */
	public static final String ISSUE_METRIC_PATH_PREFIX = UniformPath.EType.ISSUES.getPrefix();

	/** The prefix for a virtual path that denotes issues with a trailing separator. */
	public static final String ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR = ISSUE_METRIC_PATH_PREFIX
			+ UniformPathUtils.SEPARATOR;

	/** The name used for the issue metrics. */
	public static final String METRIC_NAME = "Issues";

	/** Constructor. */
	public IssueMetricIndex(IStore store) {
		// The storage options are set by the annotation on the class. NO_ROLLBACK keeps issue
		// metrics out of rollbacks, matching the periodic issue job, which is also excluded from
		// rollback.
		super(store);
	}

	/**
	 * Returns <code>true</code> if the given path denotes an issue path.
	 */
	public static boolean isIssueMetricPath(String path) {
		// Any path string is first converted to a uniform path before the check.
		return UniformPathCompatibilityUtil.convert(path).isIssuePath();
	}

}
