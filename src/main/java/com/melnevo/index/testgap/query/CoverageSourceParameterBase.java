package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.MethodLastTestedIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/** Abstract base class for specifying a collection of coverage sources. */
@ExportToTypeScript
public abstract class CoverageSourceParameterBase {

	/** Parameter name for specifying coverage cross-annotation projects. */
	public static final String CROSS_ANNOTATION_PROJECT_PARAMETER_NAME = "cross-annotation-project-patterns";

	/** Parameter name for enabling the 'all partitions' option. */
	public static final String USE_ALL_PARTITIONS_PARAMETER_NAME = "all-partitions";

	/** Parameter name for a single partition. */
	public static final String PARTITIONS_PARAMETER_NAME = "partitions";

	/** Parameter name for executed only option. */
	public static final String EXECUTION_ONLY_PARAMETER_NAME = "execution-only";

	/** Parameter name for churn option */
	public static final String CHURN_PARAMETER_NAME = "churn";

	/** Standard documentation for the cross-annotation-project-patterns parameter. */
	protected static final String CROSS_ANNOTATION_PROJECTS_PARAMETER_DOC = "This parameter may be given multiple times. "
			+ "Specifies further Melnevo projects from which to consider test coverage.";

	/** Standard documentation for the all-partitions parameter. */
	protected static final String USE_ALL_PARTITIONS_PARAMETER_DOC = "If this is true, all available test coverage partitions are considered.";

	/** Standard documentation for the partition parameter. */
	public static final String PARTITIONS_PARAMETER_DOC = "This parameter may be given multiple times. "
			+ "Specifies the test coverage partitions to consider.";

	/** Standard documentation for the partition parameter if it is optional. */
	public static final String OPTIONAL_PARTITIONS_PARAMETER_DOC = "This parameter may be given multiple times. "
			+ "Specifies the test coverage partitions to consider. If this parameter is omitted every partition will be taken.";

	/** Standard documentation for the execution-only parameter. */
	protected static final String EXECUTION_ONLY_PARAMETER_DOC = "If this parameter is given, the service disregards "
			+ "code changes and only assesses execution/coverage of methods. The result will not contain information about test gaps, but only about which methods were executed.";

	/** Standard documentation for the churn parameter. */
	protected static final String CHURN_PARAMETER_DOC = "Whether we want to view only the churn";

	/** Whether to disregard code changes but only assess execution/coverage of methods */
	public abstract boolean isExecutionOnly();

	/** Whether to show only the churn. */
	public abstract boolean isChurn();

	/** Whether all available test partitions should be considered for coverage. */
	public abstract boolean useAllPartitions();

	/** The test partitions to consider for coverage. */
	public abstract List<String> getPartitions();

	/** The projects to consider for coverage. */
	public abstract List<String> getCrossAnnotationProjectPatterns();

	/** Returns all cross-annotation projects for the given {@link ProjectIndex}. */
	public Collection<String> getCrossAnnotationProjects(ProjectIndex projectIndex) throws StorageException {
		// Patterns are resolved against known projects, so the result may contain more or fewer
		// names than patterns given.
		return projectIndex.resolvePatterns(getCrossAnnotationProjectPatterns());
	}

	/** Returns all applicable partitions. Performs a validation of the given parameters. */
	public List<String> getPartitions(MethodLastTestedIndex methodLastTestedIndex) throws StorageException {
		// Sorted so that with all partitions the result order is stable.
		List<String> allPartitions = CollectionUtils.sort(methodLastTestedIndex.getPartitions());

		if (useAllPartitions()) {
			return allPartitions;
		} else {
			// Requested partitions not present in the index are silently dropped. The intersection
			// set does not keep the sorted order, and a null partitions list is passed through
			// unchecked.
			return new ArrayList<>(CollectionUtils.intersectionSet(getPartitions(), allPartitions));
		}
	}

	@Override
	public String toString() {
		// Execution-only takes precedence in the description even if partitions are also set.
		if (isExecutionOnly()) {
			return "Only execution is considered.";
		}

		if (useAllPartitions()) {
			return "Coverage is considered from all partitions.";
		}

		// Lists the requested partitions, not the ones validated by
		// getPartitions(MethodLastTestedIndex).
		return "Coverage is considered from the following partitions: " + StringUtils.concat(getPartitions(), ",")
				+ ".";
	}
}
