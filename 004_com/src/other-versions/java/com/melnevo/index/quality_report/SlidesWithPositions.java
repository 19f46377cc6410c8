/*
 * Holds the slides of a report together with an integer position for each slide, stored as two
 * lists matched by index. Jackson reads and writes both lists under fixed property names.
 * Iterating yields one pair of slide and position per index, in list order.
 */
package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Holds slides of a dashboard that are rendered on the reports with their positions. */
@ExportToTypeScript
public class SlidesWithPositions implements Serializable, Iterable<Pair<ReportSlideBase, Integer>> {

	private static final long serialVersionUID = 1L;

	/**
	 * These property names are shared by the field annotations and the creator parameters, so the
	 * JSON keys written and read always match.
	 */
	private static final String SLIDES_PROPERTY = "slides";
	private static final String POSITIONS_PROPERTY = "positions";

	@JsonProperty(SLIDES_PROPERTY)
	private final @ExportAsType("Array<ReportSlideBase>") List<ReportSlideBase> slides;

	@JsonProperty(POSITIONS_PROPERTY)
	private final List<Integer> positions;

	/**
	 * Stores both lists as given. Callers must keep entry i of slides matched with entry i of
	 * positions.
	 */
	@JsonCreator
	public SlidesWithPositions(@JsonProperty(SLIDES_PROPERTY) List<ReportSlideBase> slides,
			@JsonProperty(POSITIONS_PROPERTY) List<Integer> positions) {
		this.slides = slides;
		this.positions = positions;
	}

	/** All slides. */
	public List<ReportSlideBase> getSlides() {
		return slides;
	}

	/** Returns the positions of the slides of a dashboard rendered on the reports. */
	public List<Integer> getPositions() {
		return positions;
	}

	@Override
	public @NonNull Iterator<Pair<ReportSlideBase, Integer>> iterator() {
		// The iterator walks both lists by one shared index. For example, slides [A, B] and
		// positions [3, 7] yield (A, 3) and then (B, 7).
		return new Iterator<>() {

			private int index = 0;

			@Override
			public boolean hasNext() {
				// The number of steps follows the positions list, so slides must hold at least as
				// many entries as positions.
				return index < positions.size();
			}

			@Override
			public Pair<ReportSlideBase, Integer> next() {
				// Past the end, this throws IndexOutOfBoundsException rather than the
				// NoSuchElementException that Iterator callers usually expect.
				if (index >= positions.size()) {
					throw new IndexOutOfBoundsException("Out of bounds: " + index);
				}
				Pair<ReportSlideBase, Integer> result = new Pair<>(slides.get(index), positions.get(index));
				// The index moves forward only after both lists have been read, so a failed read
				// leaves the position unchanged.
				index++;
				return result;
			}
		};
	}
}
