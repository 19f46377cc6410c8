// Stand-in for the host engine's org.solmerio.engine.index.findings.FindingsDeletionFilterUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.findings;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.text.filter.base.Deletion;

/** Drops findings that lie completely in text removed by the text filters (e.g. ignored or generated code). */
public class FindingsDeletionFilterUtils {

	/**
	 * Returns the predicate that keeps a finding unless all characters of its text region (cut at the text length)
	 * are removed by the deletions. Findings without a text region (or with unknown offsets) are kept.
	 */
	public static Predicate<DetachedFinding> createDeletionFilter(List<Deletion> deletions, int textLength) {
		return finding -> !isCompletelyDeleted(finding.getLocation(), deletions, textLength);
	}

	/** Returns the findings the {@link #createDeletionFilter(List, int)} predicate keeps. */
	public static <T extends DetachedFinding> List<T> filterFindings(List<T> findings, List<Deletion> deletions,
			int textLength) {
		Predicate<DetachedFinding> filter = createDeletionFilter(deletions, textLength);
		return findings.stream().filter(filter).collect(Collectors.toList());
	}

	/** Returns whether all characters of the location's text region are deleted. */
	private static boolean isCompletelyDeleted(ElementLocation location, List<Deletion> deletions, int textLength) {
		if (deletions.isEmpty() || !(location instanceof TextRegionLocation)) {
			return false;
		}
		TextRegionLocation region = (TextRegionLocation) location;
		int start = region.getRawStartOffset();
		int end = Math.min(region.getRawEndOffset(), textLength - 1);
		if (start < 0 || end < start) {
			return false;
		}
		for (int offset = start; offset <= end; offset++) {
			if (!Deletion.isFilteredOffset(offset, deletions)) {
				return false;
			}
		}
		return true;
	}
}
