// Stand-in for the host engine's org.solmerio.lib.commons.date.DateTimeUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.date;

import java.time.ZoneId;
import java.time.ZonedDateTime;

/** The current time and the time zone of the server. */
public final class DateTimeUtils {

	private DateTimeUtils() {
		// static utility
	}

	/** Returns the time zone of the server. */
	public static ZoneId getZone() {
		return ZoneId.systemDefault();
	}

	/** Returns the current time in milliseconds. */
	public static long millisNow() {
		return System.currentTimeMillis();
	}

	/** Returns the current time in the server's time zone. */
	public static ZonedDateTime zonedNow() {
		return ZonedDateTime.now(getZone());
	}
}
