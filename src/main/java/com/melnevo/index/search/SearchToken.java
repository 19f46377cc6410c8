package com.melnevo.index.search;

/** A token of text found in a source (code, path, commit message or issue), with its offset and significance. */
public class SearchToken {

	/** The text of the token. */
	private final String text;

	/** The source the token was found in. */
	private final SearchSource source;

	/** The offset of the token in the text of its source. */
	private final int offset;

	/** The significance of the token (higher is more significant). */
	private final byte significance;

	/** Constructor. */
	public SearchToken(String text, ESearchTokenSourceType sourceType, String sourceId, int offset, byte significance) {
		this(text, new SearchSource(sourceType, sourceId), offset, significance);
	}

	/** Constructor. */
	public SearchToken(String text, SearchSource source, int offset, byte significance) {
		// No validation is done here. The inverter lower-cases the text, so a null text fails
		// there.
		this.text = text;
		this.source = source;
		this.offset = offset;
		this.significance = significance;
	}

	/** Returns the text of the token. */
	public String getText() {
		return text;
	}

	/** Returns the source the token was found in. */
	public SearchSource getSource() {
		return source;
	}

	/** Returns the offset of the token in the text of its source. */
	public int getOffset() {
		return offset;
	}

	/** Returns the significance of the token. */
	public byte getSignificance() {
		return significance;
	}

	@Override
	public String toString() {
		// For example, "foo@CODE:src/a.java:12". The offset follows the last ':', because the
		// source key may itself contain ':'.
		return text + "@" + source + ":" + offset;
	}
}
