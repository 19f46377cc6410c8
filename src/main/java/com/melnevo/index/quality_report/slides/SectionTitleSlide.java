package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A slide that starts a section of the report, showing only the section's title. */
@ExportToTypeScript
@ReportSlide(userVisibleName = "Section Title", previewImageFileName = "section-title-slide.png")
public class SectionTitleSlide
		extends ReportSlideBase<SectionTitleSlide.SectionTitleSlideParameters, SectionTitleSlide.SectionTitleSlideResult> {

	private static final long serialVersionUID = 1L;

	@Override
	protected SectionTitleSlideParameters instantiateSlideParameters() {
		// The new parameters start with the title "Section Title".
		return new SectionTitleSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		// This constant identifies the slide type, so it must stay SECTION_TITLE for this class.
		return EReportSlide.SECTION_TITLE;
	}

	/** Parameters of a {@link SectionTitleSlide}. */
	@ExportToTypeScript
	public static class SectionTitleSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/** The title of the section. */
		@SlideParameter(formattedName = "Section Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("title")
		private String title = "Section Title";

		/** A section title slide references no project. */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// The returned list is immutable, so callers cannot add projects to it.
			return Collections.emptyList();
		}
	}

	/** Render data of a {@link SectionTitleSlide}. */
	@ExportToTypeScript
	public static class SectionTitleSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/**
		 * Shared by the field and the creator parameter, so the JSON key "title" is the same for
		 * reading and writing.
		 */
		private static final String PROPERTY_TITLE = "title";

		/** The title of the section. */
		@JsonProperty(PROPERTY_TITLE)
		private final String title;

		@JsonCreator
		public SectionTitleSlideResult(@JsonProperty(PROPERTY_TITLE) String title) {
			this.title = title;
		}
	}
}
