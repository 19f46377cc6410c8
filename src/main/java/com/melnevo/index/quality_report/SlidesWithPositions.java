/*
 * Holds two parallel lists, slides and their positions, as one JSON-serialisable value, and lets
 * callers walk them as (slide, position) pairs. The iterator pairs the entries at the same index
 * in both lists, so the two lists are expected to line up one to one.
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

/**
 * A wrapper class for the slides and their positions.
 */
@ExportToTypeScript
public class SlidesWithPositions implements Serializable, Iterable<Pair<ReportSlideBase, Integer>> {

	/** ID for deserialisation. */
	private static final long serialVersionUID = 1L;
	private static final String SLIDES_PROPERTY = "slides";
	private static final String POSITIONS_PROPERTY = "positions";

	@JsonProperty(SLIDES_PROPERTY)
	@ExportAsType("Array<ReportSlideBase>")
	private final List<ReportSlideBase> slides;

	@JsonProperty(POSITIONS_PROPERTY)
	private final List<Integer> positions;

	/**
	 * Stores the given lists as they are, without copying, so later changes made through the
	 * caller's references show up here.
	 */
	@JsonCreator
	public SlidesWithPositions(@JsonProperty(SLIDES_PROPERTY) List<ReportSlideBase> slides,
							   @JsonProperty(POSITIONS_PROPERTY) List<Integer> positions) {
		this.slides = slides;
		this.positions = positions;
	}

	public List<ReportSlideBase> getSlides() {
		return slides;
	}

	public List<Integer> getPositions() {
		return positions;
	}

	@Override
	public @NonNull Iterator<Pair<ReportSlideBase, Integer>> iterator() {
		return new Iterator<Pair<ReportSlideBase, Integer>>() {

			private int index = 0;

			// The walk length comes from positions alone, so slides needs at least as many
			// entries; for example, slides [A, B] with positions [0, 3] yields (A, 0) then (B, 3).
			@Override
			public boolean hasNext() {
				return index < positions.size();
			}

			@Override
			public Pair<ReportSlideBase, Integer> next() {
				if (index >= positions.size()) {
					throw new IndexOutOfBoundsException("Out of bounds: " + index);
				}
				Pair<ReportSlideBase, Integer> result = new Pair<>(slides.get(index), positions.get(index));
				++index;
				return result;
			}
		};
	}

}
