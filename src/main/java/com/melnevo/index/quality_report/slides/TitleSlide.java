/*
 * Defines the title slide. Its parameters hold a presentation title, subtitles and two image ids,
 * and its result carries two image URLs to the TypeScript side. A convenience constructor sets the
 * title and builds default subtitles from a ReportProfile. Those subtitles show the report's start
 * and end, each as a baseline name with a date or as a bare date, followed by the project name on
 * a new line. The slide references no projects.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportProfile;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
@ReportSlide(userVisibleName = "Title", previewImageFileName = "title-slide.png")
public class TitleSlide extends ReportSlideBase<TitleSlide.TitleSlideParameters, TitleSlide.TitleSlideResult> {

	private static final long serialVersionUID = 1;

	/**
	 * Two-digit day and month and four-digit year, separated by dashes; both ends of the range use
	 * this pattern.
	 */
	private static final String DATE_PATTERN = "dd-MM-yyyy";

	/**
	 * No-arg constructor that Jackson uses when reading a slide from JSON.
	 */
	@JsonCreator
	public TitleSlide() {
	}

	/** Constructor for initializing a new slide with the given parameters. */
	public TitleSlide(String title, ReportProfile profile, String resolvedProjectName) {
		// Runs after the superclass constructor and sets only the title and subtitles; both image
		// ids keep their defaults.
		getSlideParameters().setTitle(title);
		getSlideParameters().setSubTitles(createDefaultSubtitles(profile, resolvedProjectName));
	}

	@Override
	protected TitleSlideParameters instantiateSlideParameters() {
		return new TitleSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.TITLE;
	}

	private static String createDefaultSubtitles(ReportProfile profile, String resolvedProjectName) {
		String startDate = DateUtils.formatDate(profile.getBaselineWithType().getTimestamp(), DATE_PATTERN);
		String endDate = DateUtils.formatDate(profile.getEndWithType().getTimestamp(), DATE_PATTERN);

		// A side counts as a baseline only when its type is BASELINE; any other type prints just
		// the formatted date.
		boolean hasStartBaseline = profile.getBaselineWithType().getType() == ReportProfile.EReportBaselineType.BASELINE;
		boolean hasEndBaseline = profile.getEndWithType().getType() == ReportProfile.EReportBaselineType.BASELINE;

		StringBuilder subTitleBuilder = new StringBuilder();

		if (hasStartBaseline) {
			// Example: a start baseline named "Release 1" and an end that is not a baseline give
			// "Release 1 (start date) to end date", with both dates in the dd-MM-yyyy pattern.
			subTitleBuilder.append(profile.getBaselineWithType().getName() + " (" + startDate + ")");
		} else {
			subTitleBuilder.append(startDate);
		}
		subTitleBuilder.append(" to ");
		if (hasEndBaseline) {
			subTitleBuilder.append(profile.getEndWithType().getName() + " (" + endDate + ")");
		} else {
			subTitleBuilder.append(endDate);
		}

		// The newline puts the project on its own subtitle line. A null project name appends the
		// text "null", because StringBuilder does that with null strings.
		subTitleBuilder.append("\nProject: ");
		subTitleBuilder.append(resolvedProjectName);

		return subTitleBuilder.toString();
	}

	@Override
	public void resetRenderData() {
		// Only the render data is cleared. Title, subtitles and image ids are user settings and keep
		// their values after a reset.
		super.resetRenderData();
	}

	/** Parameters for generating a title slide. */
	@ExportToTypeScript
	public static class TitleSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1;

		/**
		 * Has no initializer, so title and subtitles stay null in parameters made without the
		 * convenience constructor.
		 */
		@JsonProperty(value = "title")
		@SlideParameter(formattedName = "Presentation Title", inputHint = "Markdown supported", type = ESlideOptionType.MULTILINE_STRING)
		private String title;

		@JsonProperty(value = "subTitles")
		@SlideParameter(formattedName = "Subtitles", inputHint = "Markdown supported", type = ESlideOptionType.MULTILINE_STRING)
		private String subTitles;

		/**
		 * Defaults to a fixed relative image path, which stays in place until the user uploads a
		 * different image.
		 */
		@JsonProperty(value = "headerImageId")
		@SlideParameter(formattedName = "Banner Image", inputHint = "", type = ESlideOptionType.IMAGE_UPLOAD)
		private String headerImageId = "images/reports/report-cover-strip.jpg";

		@JsonProperty(value = "companyLogoId")
		@SlideParameter(formattedName = "Company Logo", inputHint = "", type = ESlideOptionType.IMAGE_UPLOAD)
		private String companyLogoId = "images/reports/cqse-logo.png";

		/**
		 * Always returns an empty list, even though the subtitles may contain a project name,
		 * because that name is only plain text.
		 */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			return Collections.emptyList();
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setSubTitles(String subTitles) {
			this.subTitles = subTitles;
		}

		public String getHeaderImageId() {
			return headerImageId;
		}

		public String getCompanyLogoId() {
			return companyLogoId;
		}
	}

	/** Data that will be passed to .ts side for file generation. */
	@ExportToTypeScript
	public static class TitleSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1;
		/**
		 * Each key constant is shared by a field annotation and the matching JsonCreator
		 * parameter.
		 */
		private static final String HEADER_IMAGE_URL_PROPERTY = "headerImageUrl";
		private static final String COMPANY_LOGO_URL_PROPERTY = "companyLogoUrl";

		/**
		 * Public final fields with no getters, so readers access them directly and the values
		 * cannot change after construction.
		 */
		@JsonProperty(value = HEADER_IMAGE_URL_PROPERTY)
		public final String headerImageUrl;

		@JsonProperty(value = COMPANY_LOGO_URL_PROPERTY)
		public final String companyLogoUrl;

		@JsonCreator
		public TitleSlideResult(@JsonProperty(value = HEADER_IMAGE_URL_PROPERTY) String headerImageUrl,
								@JsonProperty(value = COMPANY_LOGO_URL_PROPERTY) String companyLogoUrl) {
			this.headerImageUrl = headerImageUrl;
			this.companyLogoUrl = companyLogoUrl;
		}
	}
}
