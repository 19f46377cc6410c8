package com.melnevo.index.reviews;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An option to configure the code review baseline date needed for measuring "unreviewed changes". Every file changed
 * since this date that has not been reviewed is marked as "unreviewed changes".
 */
@OptionCategory(category = EOptionCategory.CODE_REVIEW)
public class CodeReviewBaselineOption implements IOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_NAME = "review.baseline";

	public static final String OPTION_DESCRIPTION = "Code Review Baseline Date. When changing this value, a full re-analysis of the project is necessary.";

	/**
	 * Baseline date format.
	 */
	private static final String BASELINE_DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * The pattern is strict on field widths, so "2020-1-5" fails to parse, while a well-formed but
	 * impossible date such as "2021-02-30" is adjusted by the default resolver rather than
	 * rejected.
	 */
	private static final DateTimeFormatter BASELINE_DATE_FORMATTER = DateTimeFormatter.ofPattern(BASELINE_DATE_FORMAT);

	private static final Logger LOGGER = LogManager.getLogger();

	/** Baseline date. */
	@JsonProperty("baselineDate")
	@OptionFieldDescription(description = "The baseline date using the format " + BASELINE_DATE_FORMAT)
	public String baselineDate = null;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		try {
			// Parsing is the whole check; an empty or null value parses to null and passes.
			getBaselineDate();
		} catch (ParseException e) {
			return "Invalid date. Expected format: " + BASELINE_DATE_FORMAT;
		}
		// Null means the option is valid.
		return null;
	}

	/**
	 * Returns the baseline date specified by the option.
	 */
	public LocalDate getBaselineDate() throws ParseException {
		// Null and empty both mean no baseline, so callers get null and not an exception.
		if (StringUtils.isEmpty(baselineDate)) {
			return null;
		}
		// LocalDate.parse throws DateTimeParseException, which is unchecked and not a
		// ParseException, so it is rethrown as a ParseException for the callers' catch blocks.
		try {
			return LocalDate.parse(baselineDate, BASELINE_DATE_FORMATTER);
		} catch (DateTimeParseException e) {
			ParseException parseException = new ParseException(e.getMessage(), e.getErrorIndex());
			parseException.initCause(e);
			throw parseException;
		}
	}

	/** Test-only method for setting the baseline. */
	@VisibleForTesting
	void setBaseline(LocalDate date) {
		// Throws NullPointerException on a null date; there is no way to clear the baseline
		// through this method.
		baselineDate = date.format(BASELINE_DATE_FORMATTER);
	}

	/**
	 * Returns the baseline date as timestamp or -1 if not defined. An incorrectly formatted baseline date is logged
	 * and ignored.
	 */
	public static long getBaselineOption(ProjectOptionIndex projectOptionIndex) throws StorageException {
		// A null result means the option is unset and falls through to the -1 return.
		CodeReviewBaselineOption baselineOption = ProjectOptionRegistry.getInstance().getOption("<p>",
				OPTION_NAME, null, CodeReviewBaselineOption.class, projectOptionIndex);
		if (baselineOption != null) {
			try {
				LocalDate baselineDate = baselineOption.getBaselineDate();
				if (baselineDate == null) {
					return -1L;
				}
				// A positive timestamp here is compared against commit timestamps in
				// ReviewRatingSynchronizer; -1 sorts before every real commit, so it means no
				// baseline.
				return DateUtils.toTimestamp(baselineDate);
			} catch (ParseException e) {
				LOGGER.error("Failed to parse base line, so ignoring this option: " + e.getMessage(), e);
				return -1L;
			}
		}
		return -1L;
	}
}
