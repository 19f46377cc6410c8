// Stand-in for the host engine's org.solmerio.engine.core.logging.RateLimiting (not part of this program): only the members this program calls.
package org.solmerio.engine.core.logging;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;

/**
 * Limits how often log messages of one kind (marker) are logged at their normal level: after the limit, they go to
 * a lower level, and a note is logged once when the limit is reached.
 */
public class RateLimiting {

	/** The number of messages of one kind logged at their normal level. */
	private final int limit;

	/** The number of messages seen by marker. */
	private final Map<String, Integer> countByMarker = new HashMap<>();

	/** Creates the rate limiting with the given limit per marker. */
	public RateLimiting(int limit) {
		this.limit = limit;
	}

	/**
	 * Returns the level to log the next message of the marker with: the normal level up to the limit, else the
	 * reduced level; when the limit is reached, the note is run once.
	 */
	public synchronized Level applyLimit(String marker, Level normalLevel, Level reducedLevel, Runnable limitReachedNote) {
		int count = countByMarker.merge(marker, 1, Integer::sum);
		if (count <= limit) {
			return normalLevel;
		}
		if (count == limit + 1) {
			limitReachedNote.run();
		}
		return reducedLevel;
	}

	/** Starts counting anew. */
	public synchronized void reset() {
		countByMarker.clear();
	}
}
