package com.melnevo.index.simulink.tracing;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Test coverage of a Simulink model element that is derived (via tracing) from the coverage of the code generated
 * from it. Stored per element in the {@link DerivedTestCoverageIndex}.
 */
public class DerivedTestCoverageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The numbers of coverable and covered lines by the generated file they are derived from. */
	private final HashMap<String, int[]> linesBySource = new HashMap<>();

	/** Sets the numbers of coverable and covered lines derived from the generated file. */
	public void setLines(String sourcePath, int coverableLines, int coveredLines) {
		// Indices 0 and 1 hold the coverable and covered counts. Setting a path again replaces its
		// earlier entry, so deriving the same file twice does not count its lines twice.
		linesBySource.put(sourcePath, new int[] { coverableLines, coveredLines });
	}

	/** Removes the lines derived from the generated file; returns whether there were any. */
	public boolean removeSource(String sourcePath) {
		return linesBySource.remove(sourcePath) != null;
	}

	/** Returns whether no lines are derived from any file. */
	public boolean isEmpty() {
		return linesBySource.isEmpty();
	}

	/** Returns the number of coverable lines. */
	public int getCoverableLines() {
		// The sum runs over all source files. With no files, both getters return 0.
		return linesBySource.values().stream().mapToInt(lines -> lines[0]).sum();
	}

	/** Returns the number of covered lines. */
	public int getCoveredLines() {
		return linesBySource.values().stream().mapToInt(lines -> lines[1]).sum();
	}
}
