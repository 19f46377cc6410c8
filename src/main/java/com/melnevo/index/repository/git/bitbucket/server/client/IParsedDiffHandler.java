package com.melnevo.index.repository.git.bitbucket.server.client;

import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Callback side of diff parsing; T is the per-diff type returned by getRightSideDiffs, and all
 * maps are keyed by file path on the right (newer) side.
 */
public interface IParsedDiffHandler<T> {
	/**
	 * Returns the line ranges (right side of the diff) for every file (represented by the map key).
	 */
	Map<String, PairList<Integer, Integer>> getPathToDiffRightSideRangesMap();

	/**
	 * Translates the lines changed by the diff after that commit ("right", newer revision) into the line changed by
	 * the diff before that commit ("left", older revision) per file path.
	 */
	Map<String, Map<Integer, Integer>> getPathToDiffLinesMap();

	/**
	 * Returns the list of diffs of the right side.
	 */
	List<T> getRightSideDiffs();
}
