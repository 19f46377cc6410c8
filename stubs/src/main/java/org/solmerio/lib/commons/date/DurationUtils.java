// Stand-in for the host engine's org.solmerio.lib.commons.date.DurationUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.date;

import java.time.Duration;

/** Common durations. */
public class DurationUtils {

	/** One minute. */
	public static final Duration ONE_MINUTE = Duration.ofMinutes(1);
}
