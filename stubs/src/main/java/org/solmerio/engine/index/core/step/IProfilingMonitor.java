// Stand-in for the host engine's org.solmerio.engine.index.core.step.IProfilingMonitor (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.step;

/** Measures the time a step spends in named sections. */
public interface IProfilingMonitor {

	/** A monitor that measures nothing. */
	IProfilingMonitor EMPTY = new IProfilingMonitor() {
		@Override
		public void startProfiling(String section) {
			// measures nothing
		}

		@Override
		public void stopProfiling(String section) {
			// measures nothing
		}
	};

	/** Starts measuring the section. */
	void startProfiling(String section);

	/** Stops measuring the section. */
	void stopProfiling(String section);
}
