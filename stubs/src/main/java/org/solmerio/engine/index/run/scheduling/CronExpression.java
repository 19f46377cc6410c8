// Stand-in for the host engine's org.solmerio.engine.index.run.scheduling.CronExpression (not part of this program): only the members this program calls.
package org.solmerio.engine.index.run.scheduling;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.BitSet;

/**
 * A five-field cron expression "minute hour day-of-month month day-of-week" (each field "*", a number, a range
 * "a-b", a list "a,b" or a step "x/n"; day-of-week 0 or 7 is Sunday), evaluated in the system time zone.
 */
public class CronExpression {

	/** The expression as given. */
	private final String expression;

	/** Allowed minutes, hours, days of month, months and days of week. */
	private final BitSet minutes;
	private final BitSet hours;
	private final BitSet daysOfMonth;
	private final BitSet months;
	private final BitSet daysOfWeek;

	/** Parses the expression; fails if it has not five valid fields. */
	public CronExpression(String expression) {
		this.expression = expression;
		String[] fields = expression.trim().split("\\s+");
		if (fields.length != 5) {
			throw new IllegalArgumentException("Cron expression needs 5 fields: " + expression);
		}
		minutes = parseField(fields[0], 0, 59);
		hours = parseField(fields[1], 0, 23);
		daysOfMonth = parseField(fields[2], 1, 31);
		months = parseField(fields[3], 1, 12);
		daysOfWeek = parseField(fields[4], 0, 7);
		if (daysOfWeek.get(7)) {
			daysOfWeek.set(0);
		}
	}

	private static BitSet parseField(String field, int min, int max) {
		BitSet result = new BitSet(max + 1);
		for (String part : field.split(",")) {
			int step = 1;
			int slash = part.indexOf('/');
			if (slash >= 0) {
				step = Integer.parseInt(part.substring(slash + 1));
				part = part.substring(0, slash);
			}
			int from;
			int to;
			if (part.equals("*")) {
				from = min;
				to = max;
			} else if (part.contains("-")) {
				from = Integer.parseInt(part.substring(0, part.indexOf('-')));
				to = Integer.parseInt(part.substring(part.indexOf('-') + 1));
			} else {
				from = Integer.parseInt(part);
				to = slash >= 0 ? max : from;
			}
			if (from < min || to > max || from > to || step < 1) {
				throw new IllegalArgumentException("Invalid cron field: " + field);
			}
			for (int i = from; i <= to; i += step) {
				result.set(i);
			}
		}
		return result;
	}

	/** Returns the first run time strictly after the given time (milliseconds since the epoch). */
	public long nextTimeAfter(long timestamp) {
		ZonedDateTime time = Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).truncatedTo(ChronoUnit.MINUTES)
				.plusMinutes(1);
		// five years of minutes bound the search for expressions such as "0 0 31 2 *"
		for (int i = 0; i < 5 * 366 * 24 * 60; i++) {
			if (matches(time)) {
				return time.toInstant().toEpochMilli();
			}
			time = time.plusMinutes(1);
		}
		return Long.MAX_VALUE;
	}

	/** Returns whether the expression matches the minute of the time. */
	public boolean matches(ZonedDateTime time) {
		return minutes.get(time.getMinute()) && hours.get(time.getHour()) && daysOfMonth.get(time.getDayOfMonth())
				&& months.get(time.getMonthValue()) && daysOfWeek.get(time.getDayOfWeek().getValue() % 7);
	}

	@Override
	public String toString() {
		return expression;
	}
}
