package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Container that stores the data to be displayed as slide in a quality report */
@ExportToTypeScript
public class QualityReport extends QualityReportDescriptor {

	private static final long serialVersionUID = 1L;

	/** Storing all slide objects. */
	@JsonProperty("slides")
	@ExportAsType("Array<ReportSlideBase>")
	private final List<ReportSlideBase> slides = new ArrayList<>();

	/**
	 * Slides start empty; Jackson fills them through the "slides" field after construction.
	 */
	@JsonCreator
	public QualityReport(@JsonProperty("metaInfo") ReportMetaInfo metaInfo,
			@JsonProperty("reportProfile") ReportProfile reportProfile) {
		super(metaInfo, reportProfile);
	}

	/** Add a new {@link ReportSlideBase} to the end of the {@link QualityReport#slides} list. */
	public void addSlide(ReportSlideBase<?, ?> slide) {
		slides.add(slide);
	}

	/** Add a new {@link ReportSlideBase} at the given slide index to the {@link QualityReport#slides} list. */
	public void insertSlide(ReportSlideBase<?, ?> slide, int index) {
		// The index must be between 0 and the slide count inclusive, as List.add requires.
		slides.add(index, slide);
	}

	/** Replace an existing/old {@link ReportSlideBase} in the {@link QualityReport#slides} list with a new one. */
	public void setReportSlide(String targetSlideId, ReportSlideBase<?, ?> newSlide) {
		int slideIndex = getSlideIndex(targetSlideId);
		// An unknown id fails the assertion rather than appending the new slide.
		CCSMAssert.isFalse(slideIndex == -1, "Could not find slide with id '" + targetSlideId + "'");
		slides.set(slideIndex, newSlide);
	}

	/** Remove a {@link ReportSlideBase} from the {@link QualityReport#slides} list. */
	public void removeSlide(String slideId) {
		int slideIndex = getSlideIndex(slideId);
		// An unknown id returns -1 and is ignored, so removing an absent slide does nothing.
		if (slideIndex > -1) {
			slides.remove(slideIndex);
		}
	}

	public int getSlideIndex(String targetSlideId) {
		// Returns the first slide with that id, or -1 if none. A null argument throws.
		return CollectionUtils.indexOfFirstMatch(slides, slide -> targetSlideId.equals(slide.getId()));
	}

	@Override
	public int hashCode() {
		// Only the slide count takes part, so two reports with the same profile, meta info and
		// number of slides count as equal even if their slides differ; this matches equals.
		return Objects.hash(getReportProfile(), getMetaInfo(), slides.size());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		QualityReport other = (QualityReport) obj;

		return Objects.equals(getMetaInfo(), other.getMetaInfo()) &&
				Objects.equals(getReportProfile(), other.getReportProfile()) &&
				Objects.equals(slides.size(), other.slides.size());
	}

	public List<ReportSlideBase> getSlides() {
		// The live list is returned, so callers can change the report's slides through it.
		return slides;
	}
}
