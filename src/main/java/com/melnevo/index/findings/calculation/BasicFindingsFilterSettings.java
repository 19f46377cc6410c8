/*
 * Holds the query parameters used to filter findings. JAX-RS binds them through @QueryParam, and
 * Swagger documents them through @Parameter. Each field starts as null, false, an empty list or a
 * fixed default, so an omitted parameter leaves that filter unset. The setters let code replace
 * the category/type and path filters after binding. The class only carries these values and
 * applies no filtering itself.
 */
package com.melnevo.index.findings.calculation;

import com.google.common.annotations.VisibleForTesting;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.service.api.provider.RegExFlags;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

public class BasicFindingsFilterSettings {

	/**
	 * Reused as the Swagger description of the t parameter.
	 */
	public static final String TIMESTAMP_PARAMETER_DESCRIPTION = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970)"
			+ " for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.";

	public static final String INVERT_CATEGORY_GROUP_TYPE_FILTERS = "invert";

	private static final String EXCLUDE_REGEX_PARAMETER_NAME = "exclude-regex";

	public static final String REGEX_PARAMETER_NAME = "regex";

	private static final String GUIDELINE_PARAMETER_NAME = "guideline";

	private static final String GUIDELINE_RULES_PARAMETER_NAME = "guideline-rules";

	public static final String ASSESSMENT_PARAMETER_NAME = "assessment-filters";

	public static final String FILTER_PARAMETER_NAME = "filter";

	private static final String ADDED_TO_TASK_PARAMETER_NAME = "added-to-task";

	public static final String INCLUDED_PATHS_PARAMETER_NAME = "included-paths";

	public static final String EXCLUDED_PATHS_PARAMETER_NAME = "excluded-paths";

	@QueryParam("t")
	@Parameter(description = TIMESTAMP_PARAMETER_DESCRIPTION)
	private UnresolvedCommitDescriptor commit = UnresolvedCommitDescriptorUtils.parseCommit(null);

	@VisibleForTesting
	@QueryParam(REGEX_PARAMETER_NAME)
	@Parameter(description = "The regex filter. " +
			"Filters findings by this regex. " +
			"Considered Fields are Message and Location. " +
			"Matches will be included in the result.")
	@RegExFlags(Pattern.CASE_INSENSITIVE)
	Pattern regexFilter = null;

	@QueryParam(GUIDELINE_PARAMETER_NAME)
	@Parameter(description = "The guideline filter. Filters findings showing only findings which are relevant for this guideline.")
	private String guidelineFilter = null;

	@QueryParam(GUIDELINE_RULES_PARAMETER_NAME)
	@Parameter(description = "The guideline filter. Filters findings showing only findings which are relevant for this guideline.")
	private List<String> guidelineRulesFilter = Collections.emptyList();

	@QueryParam(EXCLUDE_REGEX_PARAMETER_NAME)
	@Parameter(description = "Whether regex excludes or includes findings.")
	private boolean excludeRegexFilter = false;

	@QueryParam(ADDED_TO_TASK_PARAMETER_NAME)
	@Parameter(description = "The added to task filter. Filter findings that already have a task assigned.")
	private boolean filterFindingsAddedToTasks = false;

	@QueryParam(FILTER_PARAMETER_NAME)
	@Parameter(description = "The finding category, group, and type filters. "
			+ "Every string must be either a single category, a combination category/group, or a type ID. "
			+ "If a category or group is given, all matching findings will be filtered out and not included in the result.")
	private List<String> categoryGroupTypeFilters = Collections.emptyList();

	@QueryParam(INVERT_CATEGORY_GROUP_TYPE_FILTERS)
	@Parameter(description = "Whether to invert the category, group, type filters, i.e. including the elements given in the filters instead of excluding them.")
	private boolean invertCategoryGroupTypeFilters = false;

	@QueryParam(ASSESSMENT_PARAMETER_NAME)
	@Parameter(description = "The assessment filter. All mentioned assessment colors will be filtered out and not included in the result.")
	private List<ETrafficLightColor> assessmentFilters = Collections.emptyList();

	@QueryParam("blacklisted")
	@DefaultValue("excluded")
	@Parameter(description = "The blacklist filtering option.")
	private EBlacklistingOption blacklistingOption = EBlacklistingOption.EXCLUDED;

	@QueryParam(INCLUDED_PATHS_PARAMETER_NAME)
	@Parameter(description = "If this parameter is given, only findings whose uniform path matches one of the given Ant patterns are returned.")
	private List<String> includedPaths = Collections.emptyList();

	@QueryParam(EXCLUDED_PATHS_PARAMETER_NAME)
	@Parameter(description = "If this parameter is given, only findings whose uniform path does not match one of the given Ant patterns are returned.")
	private List<String> excludedPaths = Collections.emptyList();

	public List<ETrafficLightColor> getAssessmentFilters() {
		return assessmentFilters;
	}

	public Pattern getRegexFilter() {
		return regexFilter;
	}

	public String getGuidelineFilter() {
		return guidelineFilter;
	}

	public List<String> getGuidelineRulesFilter() {
		return guidelineRulesFilter;
	}

	public boolean isFilterFindingsAddedToTasks() {
		return filterFindingsAddedToTasks;
	}

	public List<String> getCategoryGroupTypeFilters() {
		return categoryGroupTypeFilters;
	}

	public void setCategoryGroupTypeFilters(List<String> categoryGroupTypeFilters) {
		// Replaces the list reference itself; the stored list is returned as-is by the getter.
		this.categoryGroupTypeFilters = categoryGroupTypeFilters;
	}

	public boolean isInvertCategoryGroupTypeFilters() {
		return invertCategoryGroupTypeFilters;
	}

	public void setInvertCategoryGroupTypeFilters(boolean invertCategoryGroupTypeFilters) {
		this.invertCategoryGroupTypeFilters = invertCategoryGroupTypeFilters;
	}

	public boolean isExcludeRegexFilter() {
		return excludeRegexFilter;
	}

	public UnresolvedCommitDescriptor getCommit() {
		return commit;
	}

	public EBlacklistingOption getBlacklistingOption() {
		return blacklistingOption;
	}

	public List<String> getIncludedPaths() {
		return includedPaths;
	}

	public void setIncludedPaths(List<String> includedPaths) {
		this.includedPaths = includedPaths;
	}

	public List<String> getExcludedPaths() {
		return excludedPaths;
	}

	public void setExcludedPaths(List<String> excludedPaths) {
		this.excludedPaths = excludedPaths;
	}
}
