package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.gitlab.GitLabUtils;

import java.util.TreeMap;

/**
 * Represents the data that changed between pull request iterations.
 */
public class GitLabChange {

	/** The old path. This does not have to differ from the new path */
	@JsonProperty("old_path")
	private String oldPath;

	/** The new path. This does not have to differ from the old path. */
	@JsonProperty("new_path")
	private String newPath;

	/**
	 * The actual diff in unified diff format.
	 */
	@JsonProperty("diff")
	private String diff;

	/**
	 * Cached conversion of the diff to a map with the parallel lines from new to
	 * old. This is a tree map so we can access both the largest new line as well as
	 * the line directly preceding the given new line.
	 */
	private TreeMap<Integer, Integer> parallelLinesMap;

	/*
	 * GitLab models comments left on the "deleted" line in the old version and
	 * comments on all other lines in the "new" version of the file.
	 * So we have to compute the corresponding parallel lines to account for
	 * different line numbers in both.
	 */
	public Integer getOldLine(int newLine) {
		// The diff is parsed lazily on first use and cached for later lookups.
		if (parallelLinesMap == null) {
			parallelLinesMap = GitLabUtils.buildParallelLineMap(diff);
		}

		// Relies on the map having at least one entry, since lastKey fails on an empty TreeMap.
		int largestNewLine = parallelLinesMap.lastKey();
		// some of the lines for which a comment was issued might not be part of the
		// diff. As there are no changes further back, we just use the diff to parallel
		// line approach for the latest change and offset newer commits by the same
		// lines.
		if (newLine > largestNewLine) {
			int largestOldLine = parallelLinesMap.get(largestNewLine);
			return largestOldLine + (newLine - largestNewLine);
		}
		// Returns null for a line inside the diff range that has no entry in the map.
		return parallelLinesMap.get(newLine);
	}

	/**
	 * Expects the diff to be present; it is read without a null check.
	 */
	public boolean isDiffEmpty() {
		return diff.isEmpty();
	}

	public String getOldPath() {
		return oldPath;
	}

	public String getNewPath() {
		return newPath;
	}

	@Override
	public String toString() {
		return "GitLabChange{" + "oldPath='" + oldPath + '\'' + ", newPath='" + newPath + '\'' + ", diff='" + diff
				+ '\'' + ", newToOldLineMap=" + parallelLinesMap + '}';
	}

}
