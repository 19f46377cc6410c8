// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.collections.IntList;

/** The coverage of one test (or coverage unit) over several files: the covered and the coverable lines per file. */
public class MultiFileRangeCoverageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The covered lines by uniform path. */
	private final Map<String, IntList> coverage = new HashMap<>();

	/** The coverable lines by uniform path (only for files the report names them for). */
	private final Map<String, IntList> coverableLines = new HashMap<>();

	/** The time the coverage was recorded. */
	private long timestamp;

	/** Adds covered lines of the file. */
	public void addLineCoverage(String uniformPath, IntList lines) {
		addAll(coverage.computeIfAbsent(uniformPath, path -> new IntList()), lines);
	}

	/** Adds coverable lines of the file. */
	public void addCoverableLines(String uniformPath, IntList lines) {
		addAll(coverableLines.computeIfAbsent(uniformPath, path -> new IntList()), lines);
	}

	/** Returns the covered lines by uniform path. */
	public Map<String, IntList> getCoverage() {
		return coverage;
	}

	/** Returns the coverable lines by uniform path. */
	public Map<String, IntList> getCoverableLines() {
		return coverableLines;
	}

	/** Moves the coverage of a file to another path (e.g. from the report's path to the path in the index). */
	public void changeFilePath(String oldPath, String newPath) {
		if (oldPath.equals(newPath)) {
			return;
		}
		IntList covered = coverage.remove(oldPath);
		if (covered != null) {
			addLineCoverage(newPath, covered);
		}
		IntList coverable = coverableLines.remove(oldPath);
		if (coverable != null) {
			addCoverableLines(newPath, coverable);
		}
	}

	/** Returns the time the coverage was recorded. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Sets the time the coverage was recorded. */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	private static void addAll(IntList target, IntList values) {
		for (int i = 0; i < values.getSize(); i++) {
			target.add(values.get(i));
		}
	}
}
