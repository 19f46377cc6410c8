package com.melnevo.index.findings.calculation;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * Pagination settings read from query parameters that pick the slice of sorted findings to return.
 */
public class FindingsPaginationOptions {

	public static final String NO_PAGINATION_PARAMETER_NAME = "all";

	/**
	 * Default page size, used for the "max" parameter default and the parameter descriptions.
	 */
	private static final int FINDINGS_LIMIT = 300;

	/**
	 * Defines the start index of the findings to give back. The start index of the
	 * first element is 0, so "start=2" would skip the first two findings of the
	 * sorted list. If this parameter is not given, 0 is assumed.
	 */
	@QueryParam("start")
	@DefaultValue("0")
	@Parameter(description = "If this parameter is given, the findings returned will start from this index (0 based), " +
                "i.e. the first start findings in the list (for current sorting) will be skipped.")
	private int startIndex;

	/** Limits the number of findings returned */
	@QueryParam("max")
	@DefaultValue(FINDINGS_LIMIT + "")
	@Parameter(description = "Limits the number of findings returned. If also the parameter 'all' is used, the limit is ignored." +
                " Providing no limit will use the default limit of " + FINDINGS_LIMIT + ".")
	private int maxResult;

	/** Indicates whether all findings should be displayed or the list should be truncated */
	@QueryParam(NO_PAGINATION_PARAMETER_NAME)
	@Parameter(description = "If this is true, the finding list is not truncated to " + FINDINGS_LIMIT + " elements.")
	private boolean allFindings;

	/**
	 * Selects the range between {@link #startIndex} and {@link #maxResult} or all the given findings.
	 * <p>
	 * In case there is no matching range, that is, if startIndex is larger than the
	 * size of the finding list, an empty list is returned.
	 */
	public List<TrackedFinding> selectFindingsRange(List<TrackedFinding> findings) {
		int start = startIndex;
		// start plus maxResult can overflow int for very large values, making end negative and
		// yielding an empty list.
		int end = start + maxResult;
		// Clamped to the list size, so start=290 and max=300 over 350 findings gives items 290 to
		// 349.
		end = Math.min(end, findings.size());

		if (allFindings) {
			// With "all" set the limit is ignored but startIndex is still applied.
			end = findings.size();
		}

		// A start at or past the end, including any start on an empty list, gives an empty result
		// instead of a subList exception.
		if (start >= end /* Also handles empty input list */) {
			return new ArrayList<>();
		}

		// Copies the range so the result does not depend on the input list.
		return new ArrayList<>(findings.subList(start, end));
	}

	/** Returns default list configuration that returns all findings */
	public static FindingsPaginationOptions all() {
		// Fields set by query parameter defaults are not applied here, so startIndex stays 0 and
		// maxResult is ignored because allFindings is true.
		FindingsPaginationOptions paginationOptions = new FindingsPaginationOptions();
		paginationOptions.allFindings = true;
		return paginationOptions;
	}
}
