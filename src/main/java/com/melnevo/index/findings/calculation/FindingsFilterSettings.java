package com.melnevo.index.findings.calculation;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.regex.Pattern;

import org.solmerio.engine.service.api.provider.UnresolvedBaseline;

/** Filter settings for findings. */
public class FindingsFilterSettings extends BasicFindingsFilterSettings {

	/** Description of the baseline parameter. */
	public static final String BASELINE_PARAMETER_DESCRIPTION = "The baseline name or baseline timestamp";

	/** The URL parameter for the qualified name of a code block. */
	public static final String QUALIFIED_NAME_PARAMETER = "qualified-name";

	/** Names of the REST parameters. */
	private static final String BASELINE_PARAMETER_NAME = "baseline";
	/**
	 * Query parameter names for the changed-code and blacklist-rationale settings.
	 */
	private static final String CHANGED_CODE_FINDINGS_PARAMETER_NAME = "include-changed-code-findings";
	private static final String ONLY_CHANGED_CODE_FINDINGS_PARAMETER_NAME = "only-changed-code-findings";
	private static final String BLACKLIST_RATIONALE_PARAMETER_NAME = "blacklistRationale";

	/**
	 * Baseline, on which the existence of findings is based. If this parameter is not given, no baseline will be
	 * considered.
	 */
	@QueryParam(BASELINE_PARAMETER_NAME)
	@Parameter(description = "The baseline name or baseline timestamp, with regards to which the findings shall be filtered.")
	private UnresolvedBaseline baseline;

	/**
	 * Qualified name to filter findings with. If this parameter is given, general findings and such covering the
	 * specified qualified location are returned.
	 */
	@QueryParam(QUALIFIED_NAME_PARAMETER)
	@Parameter(description = "If this parameter is given, general findings and such covering the specified qualified location" +
                " are returned.")
	private String qualifiedName;

	/**
	 * Indicates whether findings in changed code are included as well (only if a baseline was specified as well)
	 */
	@QueryParam(CHANGED_CODE_FINDINGS_PARAMETER_NAME)
	@Parameter(description = "If this is true, findings in changed code as included as well. Only used if a baseline is " +
				"provided as well.")
	private boolean includeChangedCodeFindings;

	/**
	 * Indicates whether only findings for changed code are shown (only if a baseline was specified as well)
	 */
	@QueryParam(ONLY_CHANGED_CODE_FINDINGS_PARAMETER_NAME)
	@Parameter(description = "If this is true, only findings in changed code are to be shown. Only used if a baseline is " +
                "provided as well.")
	private boolean onlyChangedCodeFindings;

	/**
	 * The regular expression for filtering findings by the rationale of the corresponding blacklist entry.
	 */
	@QueryParam(BLACKLIST_RATIONALE_PARAMETER_NAME)
	@Parameter(description = "A pattern to be matched against the rationale for which the findings was tolerated or marked" +
                " as false positive.")
	private Pattern blacklistRationaleFilter;

	/** Returns the blacklist rationale filter. */
	public Pattern getBlacklistRationaleFilter() {
		return blacklistRationaleFilter;
	}

	/**
	 * Indicates whether findings on changed code should be included as well.
	 */
	public boolean isIncludeChangedCodeFindings() {
		return includeChangedCodeFindings;
	}

	/**
	 * Indicates whether only findings on changed code should be included.
	 */
	public boolean isOnlyChangedCodeFindings() {
		return onlyChangedCodeFindings;
	}

	/** Returns the baseline. */
	public UnresolvedBaseline getBaseline() {
		return baseline;
	}

	/**
	 * Null or empty when no qualified-name filter was requested, in which case the filter keeps
	 * all findings.
	 */
	public String getQualifiedName() {
		return qualifiedName;
	}
}
