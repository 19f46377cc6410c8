// Stand-in for the host engine's org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer (not part of this program): only the members this program calls.
package org.solmerio.engine.resource.text.filter.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.resource.text.filter.base.Deletion;

/**
 * Converts offsets in a filtered text (a text with the deletions removed) to offsets in the unfiltered text. The
 * deletions' offsets are in the unfiltered text.
 */
public class StringOffsetTransformer {

	/** The deletions, by start offset. */
	private final List<Deletion> deletions;

	/** Creates the transformer for the deletions. */
	public StringOffsetTransformer(List<Deletion> deletions) {
		this.deletions = new ArrayList<>(deletions);
		this.deletions.sort(Comparator.comparingInt(Deletion::getStartOffset));
	}

	/** Returns whether the character at the offset of the unfiltered text was removed by the filtering. */
	public boolean isFilteredOffset(int unfilteredOffset) {
		return Deletion.isFilteredOffset(unfilteredOffset, deletions);
	}

	/** Returns the offset in the unfiltered text of the character at the offset in the filtered text. */
	public int getUnfilteredOffset(int filteredOffset) {
		int offset = filteredOffset;
		for (Deletion deletion : deletions) {
			if (deletion.getStartOffset() > offset) {
				break;
			}
			offset += deletion.getEndOffset() - deletion.getStartOffset();
		}
		return offset;
	}
}
