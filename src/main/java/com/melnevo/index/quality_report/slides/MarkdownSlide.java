/*
 * Defines a report slide made of a user-set title and markdown text. The parameters class holds
 * the two editable fields with their defaults. The result class carries two strings as JSON render
 * data. The slide class binds both types through its generics and reports the MARKDOWN slide type.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A slide with a title and custom markdown text written by the user. */
@ExportToTypeScript
@ReportSlide(userVisibleName = "Markdown", previewImageFileName = "markdown-slide.png")
public class MarkdownSlide extends ReportSlideBase<MarkdownSlide.MarkdownSlideParameters, MarkdownSlide.MarkdownSlideResult> {

	private static final long serialVersionUID = 1L;

	@Override
	protected MarkdownSlideParameters instantiateSlideParameters() {
		// Returns a fresh parameters object whose fields start at their defaults: the title
		// "Markdown" and empty content.
		return new MarkdownSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.MARKDOWN;
	}

	/** Parameters of a {@link MarkdownSlide}. */
	@ExportToTypeScript
	public static class MarkdownSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/** The slide title. */
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle = "Markdown";

		/** The markdown text to show. */
		@SlideParameter(formattedName = "Content", inputHint = "Markdown supported", type = ESlideOptionType.MULTILINE_STRING)
		@JsonProperty("markdown")
		private String markdown = "";

		/** A markdown slide references no project. */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// No field of these parameters names a project, so the list is always empty.
			return Collections.emptyList();
		}
	}

	/** Render data of a {@link MarkdownSlide}. */
	@ExportToTypeScript
	public static class MarkdownSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/**
		 * Both the field annotations and the constructor parameters use these property names, so
		 * keeping them as constants keeps the two in step.
		 */
		private static final String PROPERTY_SLIDE_TITLE = "slideTitle";
		private static final String PROPERTY_MARKDOWN = "markdown";

		/** The slide title. */
		@JsonProperty(PROPERTY_SLIDE_TITLE)
		private final String slideTitle;

		/** The markdown text to show. */
		@JsonProperty(PROPERTY_MARKDOWN)
		private final String markdown;

		/**
		 * Lets Jackson rebuild this immutable result from JSON by matching the two property names
		 * to constructor arguments, because the final fields have no setters.
		 */
		@JsonCreator
		public MarkdownSlideResult(@JsonProperty(PROPERTY_SLIDE_TITLE) String slideTitle,
				@JsonProperty(PROPERTY_MARKDOWN) String markdown) {
			this.slideTitle = slideTitle;
			this.markdown = markdown;
		}
	}
}
