// Stand-in for the host engine's org.solmerio.engine.resource.text.filter.base.Deletion (not part of this program): only the members this program calls.
package org.solmerio.engine.resource.text.filter.base;

import java.io.Serializable;
import java.util.List;

/**
 * A part of a text that a text filter removes (start inclusive, end exclusive, as character offsets). A gap
 * deletion leaves a gap in the filtered text (e.g. ignored code), others just remove characters.
 */
public class Deletion implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int startOffset;
	private final int endOffset;
	private final boolean gap;

	/** Creates the deletion of the characters from start (inclusive) to end (exclusive). */
	public Deletion(int startOffset, int endOffset, boolean gap) {
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.gap = gap;
	}

	/** Returns the start offset (inclusive). */
	public int getStartOffset() {
		return startOffset;
	}

	/** Returns the end offset (exclusive). */
	public int getEndOffset() {
		return endOffset;
	}

	/** Returns whether the deletion leaves a gap. */
	public boolean isGap() {
		return gap;
	}

	/** Returns whether one of the deletions removes the character at the offset. */
	public static boolean isFilteredOffset(int offset, List<Deletion> deletions) {
		for (Deletion deletion : deletions) {
			if (deletion.startOffset <= offset && offset < deletion.endOffset) {
				return true;
			}
		}
		return false;
	}
}
