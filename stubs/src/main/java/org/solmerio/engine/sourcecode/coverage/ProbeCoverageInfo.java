// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;

/** The probe (e.g. MC/DC condition) coverage of one file: how many probes are coverable and how many covered. */
public class ProbeCoverageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The number of coverable probes. */
	private final int coverableCount;

	/** The number of covered probes. */
	private final int coveredCount;

	/** Creates the coverage. */
	public ProbeCoverageInfo(int coverableCount, int coveredCount) {
		this.coverableCount = coverableCount;
		this.coveredCount = coveredCount;
	}

	/** Returns the number of coverable probes. */
	public int getCoverableCount() {
		return coverableCount;
	}

	/** Returns the number of covered probes. */
	public int getCoveredCount() {
		return coveredCount;
	}
}
