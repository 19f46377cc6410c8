// Stand-in for the host engine's org.solmerio.lib.commons.date.DateUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.date;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Utility methods for dates and times (in the system time zone unless stated otherwise). */
public class DateUtils {

	/** Format of dates shown to users. */
	private static final DateTimeFormatter UI_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** Returns the current date and time. */
	public static Date getNow() {
		return new Date();
	}

	/** Returns the start of the current day. */
	public static Date getNowWithoutTime() {
		return truncateToBeginOfDay(getNow());
	}

	/** Returns the start of the day of the date ({@code null} for {@code null}). */
	public static Date truncateToBeginOfDay(Date date) {
		if (date == null) {
			return null;
		}
		return Date.from(date.toInstant().atZone(ZoneId.systemDefault()).truncatedTo(ChronoUnit.DAYS).toInstant());
	}

	/** Returns the date moved forward by the number of days. */
	public static Date addDaysToDate(Date date, int days) {
		return Date.from(date.toInstant().atZone(ZoneId.systemDefault()).plusDays(days).toInstant());
	}

	/** Returns the date moved back by the number of days. */
	public static Date subtractDaysFromDate(Date date, int days) {
		return addDaysToDate(date, -days);
	}

	/** Returns the time from the first to the second date in the unit (rounded towards zero). */
	public static long diff(Date first, Date second, TimeUnit unit) {
		return unit.convert(second.getTime() - first.getTime(), TimeUnit.MILLISECONDS);
	}

	/** Returns the number of whole days from the first to the second date. */
	public static long diffDays(Date first, Date second) {
		return diff(first, second, TimeUnit.DAYS);
	}

	/** Returns the number of milliseconds of the days. */
	public static long daysToMilliseconds(int days) {
		return TimeUnit.DAYS.toMillis(days);
	}

	/** Returns the number of milliseconds of the minutes. */
	public static long minutesToMilliseconds(int minutes) {
		return TimeUnit.MINUTES.toMillis(minutes);
	}

	/** Returns the time of the timestamp in the system time zone. */
	public static ZonedDateTime createZonedDateTimeForTimestamp(long timestamp) {
		return Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault());
	}

	/** Returns the timestamp of the start of the day. */
	public static long toTimestamp(LocalDate date) {
		return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/** Formats the timestamp as date {@code yyyy-MM-dd}. */
	public static String formatTimestampToDateYYYYMMDD(long timestamp) {
		return formatDate(timestamp, "yyyy-MM-dd");
	}

	/** Formats the timestamp with the pattern of {@link DateTimeFormatter}. */
	public static String formatDate(long timestamp, String pattern) {
		return DateTimeFormatter.ofPattern(pattern).format(createZonedDateTimeForTimestamp(timestamp));
	}

	/** Formats the timestamp with the pattern of {@link DateTimeFormatter} in the time zone. */
	public static String formatDateInTimezone(long timestamp, String pattern, ZoneOffset zone) {
		return DateTimeFormatter.ofPattern(pattern).format(Instant.ofEpochMilli(timestamp).atZone(zone));
	}

	/** Formats the timestamp as shown to users. */
	public static String getUiFormattedDateString(long timestamp) {
		return UI_FORMAT.format(createZonedDateTimeForTimestamp(timestamp));
	}
}
