package com.melnevo.index.tracking.algorithm;

/**
 * A unit of the content of an element used to track findings: a token (without comments) with its text and position.
 * Units are equal if their texts are equal, wherever they are.
 */
public class TrackedUnit {

	/** The text of the unit. */
	private final String text;

	/** The offset of the first character. */
	private final int startOffset;

	/** The offset of the last character. */
	private final int endOffset;

	/** Creates the unit. */
	public TrackedUnit(String text, int startOffset, int endOffset) {
		this.text = text;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	/** Returns the text. */
	public String getText() {
		return text;
	}

	/** Returns the offset of the first character. */
	public int getStartOffset() {
		return startOffset;
	}

	/** Returns the offset of the last character. */
	public int getEndOffset() {
		return endOffset;
	}

	@Override
	public boolean equals(Object other) {
		// Offsets are ignored, so the same token text at another position still matches. hashCode
		// below must stay based on the text alone to agree with this.
		return other instanceof TrackedUnit && text.equals(((TrackedUnit) other).text);
	}

	@Override
	public int hashCode() {
		return text.hashCode();
	}

	@Override
	public String toString() {
		return text;
	}
}
