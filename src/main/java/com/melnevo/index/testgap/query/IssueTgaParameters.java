package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Wraps issue parameters auto select branch, include child issues and branch name
 */
@ExportToTypeScript
public class IssueTgaParameters {

	/**
	 * These public names are shared with other code that builds or reads the same query
	 * parameters, so renaming one changes the API.
	 */
	public static final String AUTO_SELECT_BRANCH_PARAMETER_NAME = "auto-select-branch";
	public static final String BRANCH_PARAMETER_NAME = "branch-name";
	public static final String INCLUDE_CHILD_ISSUES_PARAMETER = "include-child-issues";

	private static final String END_TIMESTAMP_ISSUE_BRANCH_SELECTION_DOC = "If this is given, all issues are shown on this branch. Otherwise, the branch is auto-determined for each issue separately.";

	/**
	 * Defaults to true, so a given branch name is ignored unless auto selection is switched off
	 * explicitly.
	 */
	@JsonProperty("autoSelectBranch")
	@QueryParam(AUTO_SELECT_BRANCH_PARAMETER_NAME)
	@Parameter(description = "Will auto-select the issue branch if set to true. Otherwise, if given, the branchName will be used. As fallback the default branch will be used.")
	@DefaultValue("true")
	private boolean autoSelectBranch;

	/**
	 * Creates an empty instance of this class, which is then used by JSON mapper.
	 */
	@JsonCreator
	public IssueTgaParameters() {
		// empty on purpose to provide instances initialized with default values for
		// jersey to fill in.
	}

	/**
	 * Creates an instance of this class.
	 */
	public IssueTgaParameters(boolean autoSelectBranch, @Nullable String branchName, boolean includeChildIssues) {
		this.autoSelectBranch = autoSelectBranch;
		this.branchName = branchName;
		this.includeChildIssues = includeChildIssues;
	}

	/**
	 * The description constant is named for end timestamps but documents issue branch selection.
	 */
	@JsonProperty("branchName")
	@QueryParam(BRANCH_PARAMETER_NAME)
	@Parameter(description = END_TIMESTAMP_ISSUE_BRANCH_SELECTION_DOC)
	private @Nullable String branchName;

	@JsonProperty("includeChildIssues")
	@QueryParam(INCLUDE_CHILD_ISSUES_PARAMETER)
	@Parameter(description = "Will include changes introduced by child issues.")
	private boolean includeChildIssues;

	/**
	 * Whether auto selection was disabled. If set, branch will be explicitly selected by its name
	 */
	public boolean isBranchExplicitlySpecified() {
		// Both conditions are needed: with auto selection off and no name, the result is false, so
		// the default branch is used.
		return !autoSelectBranch && !StringUtils.isEmpty(branchName);
	}

	/**
	 * Whether to include changes introduced by child issues of the given issue.
	 */
	public boolean shouldIncludeChildIssues() {
		return includeChildIssues;
	}

	/**
	 * May return null when no branch name was given or it was cleared with setBranchName.
	 */
	public String getBranchName() {
		return branchName;
	}

	/** Allows overriding the branch name, regardless of the original parameters */
	public void setBranchName(@Nullable String branchName) {
		this.branchName = branchName;
	}
}
