// Stand-in for the host engine's eu.cqse.check.framework.core.LocationBuilderBase (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core;

import eu.cqse.check.framework.core.phase.ECodeViewOption;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Optional;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Builds locations in the file a check runs on. */
public class LocationBuilderBase {

	/** The uniform path of the file. */
	private final String uniformPath;

	/** Maps offsets of the filtered text to the unfiltered one. */
	private final StringOffsetTransformer offsetTransformer;

	/** Lines of the unfiltered text. */
	private final LineOffsetConverter unfilteredLineOffsetConverter;

	/** Creates the builder. */
	public LocationBuilderBase(String uniformPath, StringOffsetTransformer offsetTransformer,
			LineOffsetConverter unfilteredLineOffsetConverter, LineOffsetConverter filteredLineOffsetConverter,
			ELanguage language) {
		this.uniformPath = uniformPath;
		this.offsetTransformer = offsetTransformer;
		this.unfilteredLineOffsetConverter = unfilteredLineOffsetConverter;
	}

	/**
	 * Returns the location of the text between the offsets (both inclusive) of the view, empty if the offsets do not
	 * form a region.
	 */
	public Optional<TextRegionLocation> betweenOffsets(int startOffset, int endOffset,
			ECodeViewOption.ETextViewOption view) {
		if (startOffset < 0 || endOffset < startOffset) {
			return Optional.empty();
		}
		int rawStart = startOffset;
		int rawEnd = endOffset;
		if (view == ECodeViewOption.ETextViewOption.FILTERED_CONTENT) {
			rawStart = offsetTransformer.getUnfilteredOffset(startOffset);
			rawEnd = offsetTransformer.getUnfilteredOffset(endOffset);
		}
		return Optional.of(new TextRegionLocation(uniformPath, rawStart, rawEnd,
				unfilteredLineOffsetConverter.getLine(rawStart), unfilteredLineOffsetConverter.getLine(rawEnd)));
	}
}
