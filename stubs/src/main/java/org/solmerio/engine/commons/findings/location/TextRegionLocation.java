// Stand-in for the host engine's org.solmerio.engine.commons.findings.location.TextRegionLocation (not part of this program): only the members this program calls.
package org.solmerio.engine.commons.findings.location;

import java.util.Objects;

/**
 * The location of a finding in a region of a text file: raw (unfiltered) character offsets (inclusive, -1 if
 * unknown) and 1-based lines (inclusive).
 */
public class TextRegionLocation extends ElementLocation {

	private static final long serialVersionUID = 1L;

	private final int rawStartOffset;
	private final int rawEndOffset;
	private final int rawStartLine;
	private final int rawEndLine;

	/** Creates the location of the region in the file with the given uniform path. */
	public TextRegionLocation(String uniformPath, int rawStartOffset, int rawEndOffset, int rawStartLine,
			int rawEndLine) {
		this(uniformPath, uniformPath, rawStartOffset, rawEndOffset, rawStartLine, rawEndLine);
	}

	/** Creates the location with the source's own location string. */
	public TextRegionLocation(String location, String uniformPath, int rawStartOffset, int rawEndOffset,
			int rawStartLine, int rawEndLine) {
		super(location, uniformPath);
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
	}

	/** Returns the start offset (inclusive). */
	public int getRawStartOffset() {
		return rawStartOffset;
	}

	/** Returns the end offset (inclusive). */
	public int getRawEndOffset() {
		return rawEndOffset;
	}

	/** Returns the start line (1-based, inclusive). */
	public int getRawStartLine() {
		return rawStartLine;
	}

	/** Returns the end line (1-based, inclusive). */
	public int getRawEndLine() {
		return rawEndLine;
	}

	@Override
	public boolean equals(Object other) {
		if (!super.equals(other)) {
			return false;
		}
		TextRegionLocation that = (TextRegionLocation) other;
		return rawStartOffset == that.rawStartOffset && rawEndOffset == that.rawEndOffset
				&& rawStartLine == that.rawStartLine && rawEndLine == that.rawEndLine;
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), rawStartOffset, rawEndOffset, rawStartLine, rawEndLine);
	}

	/** Returns the location as text: the uniform path and the lines. */
	@Override
	public String toLocationString() {
		return getUniformPath() + ":" + rawStartLine + "-" + rawEndLine;
	}

	@Override
	public String toString() {
		return getUniformPath() + ":" + rawStartLine + "-" + rawEndLine;
	}
}
