// Stand-in for the host engine's org.solmerio.lib.commons.concurrent.ThreadUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.concurrent;

/** Static helpers for threads. */
public class ThreadUtils {

	/** Sleeps for the given time; if interrupted, returns early and keeps the interrupt flag set. */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
