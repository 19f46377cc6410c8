/*
 * Defines a report slide that shows an uploaded image, a title and comments. The slide class names
 * its slide type and creates a default parameter object. The parameters hold what the user edits:
 * title, image id, a fit-to-width flag and comments. The result holds the render data: title,
 * comments and an image path. The title is stored in both under the same JSON key.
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

@ExportToTypeScript
@ReportSlide(userVisibleName = "Image", previewImageFileName = "image-slide.png")
public class ImageSlide extends ReportSlideBase<ImageSlide.ImageSlideParameters, ImageSlide.ImageSlideResult> {
	private static final long serialVersionUID = 1L;

	/**
	 * Package-private so that code in this package can tell whether a title is still the default.
	 */
	static final String DEFAULT_SLIDE_TITLE = "Image Slide";

	/**
	 * Uses the package-private no-argument constructor, so every field keeps its initializer
	 * default.
	 */
	@Override
	protected ImageSlide.ImageSlideParameters instantiateSlideParameters() {
		return new ImageSlide.ImageSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.IMAGE;
	}

	/** Parameters of a slide that renders an image and optional comments. */
	@ExportToTypeScript
	public static class ImageSlideParameters extends SlideParametersBase {
		private static final long serialVersionUID = 1L;

		/**
		 * The JSON key comes from the result class's private constant. The nested classes can
		 * share it because they live in the same top-level class, so parameters and render data
		 * both use the key "slideTitle".
		 */
		@SlideParameter(
				formattedName = "Title",
				inputHint = "Markdown supported",
				type = ESlideOptionType.STRING)
		@JsonProperty(ImageSlide.ImageSlideResult.PROPERTY_SLIDE_TITLE)
		private String slideTitle = DEFAULT_SLIDE_TITLE;

		@JsonProperty("imageId")
		@SlideParameter(
				formattedName = "Image",
				type = ESlideOptionType.IMAGE_UPLOAD,
				inputHint = "Pasting an image directly into the slide is possible, too"
		)
		private String imageId = "";

		/**
		 * Declared as a boxed Boolean while the full constructor takes a primitive boolean, which
		 * is autoboxed on assignment. There is no getter, so the value reaches JSON only through
		 * the field annotation.
		 */
		@JsonProperty("fitToSlideWidth")
		@SlideParameter(formattedName = "Fit to slide width", type = ESlideOptionType.BOOLEAN)
		private Boolean fitToSlideWidth = false;

		/**
		 * Starts as a fresh mutable list, so a parameter object made by deserialization or the
		 * no-arg constructor never begins with a null comment list.
		 */
		@SlideParameter(
				formattedName = "Comments",
				inputHint = "Markdown supported",
				type = ESlideOptionType.COMMENTS)
		@JsonProperty("comments")
		private List<SlideComment> comments = new ArrayList<>();

		/**
		 * Jackson fills the fields after this constructor runs, so any property missing from the
		 * JSON keeps its default.
		 */
		ImageSlideParameters() {
			// Used during deserialization
		}

		/**
		 * The comments list is stored by reference, so later changes to the caller's list show up
		 * in these parameters.
		 */
		public ImageSlideParameters(String slideTitle, String imageId, List<SlideComment> comments,
									boolean fitToSlideWidth) {
			this.slideTitle = slideTitle;
			this.imageId = imageId;
			this.comments = comments;
			this.fitToSlideWidth = fitToSlideWidth;
		}

		/** Returns the id of the image to render. */
		public String getImageId() {
			return imageId;
		}

		/**
		 * The only setter on this class, which lets the image id change after construction.
		 */
		public void setImageId(String imageId) {
			this.imageId = imageId;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<SlideComment> getComments() {
			return comments;
		}

		/**
		 * An image slide refers to no project, so it reports an empty immutable list.
		 */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			return Collections.emptyList();
		}
	}

	/**
	 * Render data of a slide that renders an image and optional comments.
	 */
	@ExportToTypeScript
	public static class ImageSlideResult extends SlideRenderDataBase {
		private static final long serialVersionUID = 1L;

		private static final String PROPERTY_SLIDE_TITLE = "slideTitle";
		private static final String PROPERTY_SLIDE_COMMENTS = "slideComments";
		private static final String PROPERTY_IMAGE_PATH = "imagePath";

		@JsonProperty(PROPERTY_SLIDE_TITLE)
		private String slideTitle;

		@JsonProperty(PROPERTY_SLIDE_COMMENTS)
		private List<SlideComment> slideComments;

		@JsonProperty(PROPERTY_IMAGE_PATH)
		private String imagePath;

		/**
		 * The three parameters map to the same keys defined above, so one instance round-trips
		 * through JSON.
		 */
		@JsonCreator
		public ImageSlideResult(@JsonProperty(PROPERTY_SLIDE_TITLE) String slideTitle,
								@JsonProperty(PROPERTY_SLIDE_COMMENTS) List<SlideComment> slideComments,
								@JsonProperty(PROPERTY_IMAGE_PATH) String imagePath) {
			this.slideTitle = slideTitle;
			this.slideComments = slideComments;
			this.imagePath = imagePath;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		/** Path to the image to render. */
		public String getImagePath() {
			return imagePath;
		}

		public List<SlideComment> getSlideComments() {
			return slideComments;
		}
	}

}
