/*
 * Defines the image slide type. Its parameters hold a title, the ID of an uploaded image, a
 * fit-to-width flag and comments. Its render result carries a title, comments and an image path.
 * The base slide constructor calls the two overrides here to fill in the type ID and a fresh
 * parameter object, and the result type fixes what the base class keeps as raw render data.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A Slide containing a header and an image.
 */
@ExportToTypeScript
@ReportSlide(userVisibleName = "Image", previewImageFileName = "image-slide.png")
public class ImageSlide extends ReportSlideBase<ImageSlide.ImageSlideParameters, ImageSlide.ImageSlideResult> {

	/** ID for deserialisation. */
	private static final long serialVersionUID = 1L;

	/**
	 * The default slide title.
	 */
	static final String DEFAULT_SLIDE_TITLE = "Image Slide";

	/**
	 * Called from the base constructor before any subclass state exists; returns defaults of the
	 * default title, an empty image ID, fit-to-width off and an empty comment list.
	 */
	@Override
	protected ImageSlideParameters instantiateSlideParameters() {
		return new ImageSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		// The base constructor stores this constant's name as the slide's type ID.
		return EReportSlide.IMAGE;
	}

	/** Parameters for a {@link ImageSlide} */
	@ExportToTypeScript
	public static class ImageSlideParameters extends SlideParametersBase {

		/** ID for deserialisation. */
		private static final long serialVersionUID = 1L;

		/** The currently slide title. */
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle = DEFAULT_SLIDE_TITLE;

		/** The pasted (ID of the) image. */
		@JsonProperty("imageId")
		@SlideParameter(formattedName = "Image", type = ESlideOptionType.IMAGE_UPLOAD, inputHint = "Pasting an image directly into the slide is possible, too")
		private String imageId = "";

		/** Whether the image is fitted to the slide width. */
		@JsonProperty("fitToSlideWidth")
		@SlideParameter(formattedName = "Fit to slide width", type = ESlideOptionType.BOOLEAN)
		private Boolean fitToSlideWidth = false;

		/**
		 * Each default-built instance gets its own mutable list; the public constructor instead
		 * keeps the caller's list as passed.
		 */
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty("comments")
		private List<SlideComment> comments = new ArrayList<>();

		/** Instantiate with default settings. */
		ImageSlideParameters() {
		}

		/**
		 * The primitive flag is boxed into the Boolean field, so parameters built this way never
		 * hold null there.
		 */
		public ImageSlideParameters(String slideTitle, String imageId, List<SlideComment> comments, boolean fitToSlideWidth) {
			this.slideTitle = slideTitle;
			this.imageId = imageId;
			this.comments = comments;
			this.fitToSlideWidth = fitToSlideWidth;
		}

		public String getImageId() {
			return imageId;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<SlideComment> getComments() {
			return comments;
		}

		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// Image slides point at no project, so they report an empty list.
			return Collections.emptyList();
		}

	}

	/**
	 * Render data for an image slide; the result names its comments slideComments and its image
	 * imagePath, unlike the parameters' comments and imageId.
	 */
	@ExportToTypeScript
	public static class ImageSlideResult extends SlideRenderDataBase {

		/** ID for deserialisation. */
		private static final long serialVersionUID = 1L;

		/**
		 * Shared by the field annotations and the creator parameters so the JSON names stay
		 * identical in both places.
		 */
		private static final String PROPERTY_SLIDE_TITLE = "slideTitle";
		private static final String PROPERTY_SLIDE_COMMENTS = "slideComments";
		private static final String PROPERTY_IMAGE_PATH = "imagePath";

		/**
		 * The custom current slide title to display.
		 */
		@JsonProperty(PROPERTY_SLIDE_TITLE)
		private String slideTitle;

		@JsonProperty(PROPERTY_SLIDE_COMMENTS)
		private List<SlideComment> slideComments;

		/** The path of the image to display. */
		@JsonProperty(PROPERTY_IMAGE_PATH)
		private String imagePath;

		@JsonCreator
		public ImageSlideResult(
				@JsonProperty(PROPERTY_SLIDE_TITLE) String slideTitle,
				@JsonProperty(PROPERTY_SLIDE_COMMENTS) List<SlideComment> slideComments,
				@JsonProperty(PROPERTY_IMAGE_PATH) String imagePath
		) {
			this.slideTitle = slideTitle;
			this.slideComments = slideComments;
			this.imagePath = imagePath;
		}


		public String getSlideTitle() {
			return slideTitle;
		}

		public String getImagePath() {
			return imagePath;
		}

		public List<SlideComment> getSlideComments() {
			return slideComments;
		}
	}
}
