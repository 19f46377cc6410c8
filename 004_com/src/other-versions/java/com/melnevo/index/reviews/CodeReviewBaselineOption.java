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
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Option holding the baseline date for code reviews.
 */
@OptionCategory(category = EOptionCategory.CODE_REVIEW)
public class CodeReviewBaselineOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The name. */
	public static final String OPTION_NAME = "review.baseline";

	/** Static description for the option page. */
	public static final String OPTION_DESCRIPTION = "Code Review Baseline Date. When changing this value, a full "
			+ "re-analysis of the project is necessary.";

	/**
	 * Used for both parsing and formatting, so stored values round-trip, for example "2021-03-05".
	 */
	private static final String BASELINE_DATE_FORMAT = "yyyy-MM-dd";

	private static final DateTimeFormatter BASELINE_DATE_FORMATTER = DateTimeFormatter.ofPattern(BASELINE_DATE_FORMAT);

	private static final Logger LOGGER = LogManager.getLogger();

	/** The baseline date in the format {@value #BASELINE_DATE_FORMAT}. */
	@JsonProperty("baselineDate")
	@OptionFieldDescription(description = "The baseline date using the format " + BASELINE_DATE_FORMAT)
	public String baselineDate = null;

	/**
	 * An empty date counts as valid, because getBaselineDate returns null instead of throwing.
	 */
	@Override
	public String validate(IStorageInfo storage, InstanceConfiguration instanceConfiguration) {
		try {
			getBaselineDate();
		} catch (ParseException e) {
			return "Invalid date. Expected format: " + BASELINE_DATE_FORMAT;
		}
		return null;
	}

	/**
	 * Parses and returns the baseline date from {@link #baselineDate} option.
	 */
	public LocalDate getBaselineDate() throws ParseException {
		// A null or empty option means no baseline, and null is returned instead of an error.
		if (StringUtils.isEmpty(baselineDate)) {
			return null;
		}
		try {
			return LocalDate.parse(baselineDate, BASELINE_DATE_FORMATTER);
		} catch (DateTimeParseException e) {
			// Converted to a checked ParseException so validate and getBaselineOption can handle
			// it.
			throw new ParseException(e.getMessage(), e.getErrorIndex());
		}
	}

	/** Sets the baseline from the provided date. */
	@VisibleForTesting
	void setBaseline(LocalDate date) {
		// The date must not be null.
		baselineDate = date.format(BASELINE_DATE_FORMATTER);
	}

	/**
	 * Returns the baseline in milliseconds relative to the epoch. Returns -1 if no baseline is set or it cannot be
	 * parsed.
	 *
	 * @throws StorageException
	 *             in case of reading problems in the project option index
	 */
	public static long getBaselineOption(ProjectOptionIndex projectOptionIndex) throws StorageException {

		CodeReviewBaselineOption baselineOption = ProjectOptionRegistry.getInstance()
				.getOption("<p>", OPTION_NAME, null, CodeReviewBaselineOption.class,
						projectOptionIndex);

		// A missing option, an empty date and an unparsable date all give -1, so callers see only
		// one "no baseline" value.
		if (baselineOption != null) {
			try {
				LocalDate baseDate = baselineOption.getBaselineDate();
				if (baseDate == null) {
					// ignore empty baseline
					return -1;
				}
				// Midnight at the start of the date in the configured zone, so the same date gives
				// different millis in different zones.
				return baseDate
						.atStartOfDay(DateTimeUtils.getZone())
						.toInstant()
						.toEpochMilli();
			} catch (ParseException e) {
				LOGGER.error("Failed to parse base line, so ignoring this option: " + e.getMessage(), e);
				return -1;
			}
		}
		return -1;
	}
}
