package com.melnevo.index.report.base;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * An extended version of {@link FindingCollectingReportParserBase} that provides utility
 * methods for creating {@link TextRegionLocation}s from line/column information.
 */
public abstract class OffsetConvertingFindingReportParserBase extends FindingCollectingReportParserBase {

	/**
	 * {@link LineOffsetConverter}s by the corresponding uniform paths from the TokenElementIndex,
	 * lazily initialized. Must be deleted after each import by overriding {@link #resetState()}.
	 */
	private Map<String, LineOffsetConverter> lineOffsetConvertersByPath;

	/**
	 * Drops the cached converters so text cached for one import is not reused in the next one.
	 */
	@Override
	protected void resetState() {
		super.resetState();
		lineOffsetConvertersByPath = new HashMap<>();
	}

	/**
	 * Creates an {@link TextRegionLocation} for the given region specified by line and column, both of which start at 1.
	 * Returns an absent {@link TextRegionLocation} if the range was invalid.
	 */
	protected Optional<TextRegionLocation> createTextRegionLocation(String pathInMelnevo, int startLine,
			int startColumn, int endLine, int endColumn) throws StorageException {
		// Both ends are converted separately; if either line is invalid the whole region is
		// rejected.
		OptionalInt rawStartOffset = getRawOffsetInMelnevo(pathInMelnevo, startLine, startColumn);
		OptionalInt rawEndOffset = getRawOffsetInMelnevo(pathInMelnevo, endLine, endColumn);
		if (rawStartOffset.isPresent() && rawEndOffset.isPresent()) {
			return Optional.of(new TextRegionLocation(pathInMelnevo, rawStartOffset.getAsInt(),
					rawEndOffset.getAsInt(), startLine, endLine));
		} else {
			// An empty result tells the caller the region could not be mapped onto the file text.
			return Optional.empty();
		}
	}

	/**
	 * Converts the given line and column (which start at 1) to a raw offset (which starts at 0) in the given
	 * file in Melnevo.
	 */
	private OptionalInt getRawOffsetInMelnevo(String pathInMelnevo, int lineNumber, int columnInLine)
			throws StorageException {
		// The file text is looked up on every call, even when the converter for this path is
		// already cached.
		TokenElementInfo info = tokenElementIndex.getValue(pathInMelnevo);
		if (!lineOffsetConvertersByPath.containsKey(pathInMelnevo)) {
			// converters are created lazily, once per path
			lineOffsetConvertersByPath.put(pathInMelnevo, new LineOffsetConverter(info.getText()));
		}

		LineOffsetConverter lineOffsetConverter = lineOffsetConvertersByPath.get(pathInMelnevo);
		// Only the line is checked; a column beyond the line end is not rejected and can yield an
		// offset inside a later line.
		if (!lineOffsetConverter.isValidLine(lineNumber)) {
			return OptionalInt.empty();
		}
		// Example: if line 3 starts at offset 20, then line 3, column 5 gives offset 20 + 5 - 1 =
		// 24.
		return OptionalInt.of(lineOffsetConverter.getOffset(lineNumber) // raw offset (starting from 0) of line start
				+ columnInLine - 1); // column starts at 1
	}
}
