// Stand-in for the host engine's org.solmerio.lib.commons.system.PerformanceMonitor (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.system;

/** Measures the time passed since its creation. */
public class PerformanceMonitor {

	/** The start time (nanoseconds). */
	private final long startNanos = System.nanoTime();

	/** The time at which it was stopped (nanoseconds), or -1 while running. */
	private long stopNanos = -1;

	private PerformanceMonitor() {
		// use create()
	}

	/** Creates a running monitor. */
	public static PerformanceMonitor create() {
		return new PerformanceMonitor();
	}

	/** Returns the milliseconds passed since the start (up to the stop, once stopped). */
	public long getMilliseconds() {
		long end = stopNanos < 0 ? System.nanoTime() : stopNanos;
		return (end - startNanos) / 1_000_000;
	}

	/** Stops the monitor and returns the milliseconds passed. */
	public long stop() {
		if (stopNanos < 0) {
			stopNanos = System.nanoTime();
		}
		return getMilliseconds();
	}
}
