package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportProfile;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A {@link ReportSlide} for the title of a report. Used mostly as the cover slide of a report.
 */
@ExportToTypeScript
@ReportSlide(userVisibleName = "Title", previewImageFileName = "title-slide.png")
public class TitleSlide
		extends ReportSlideBase<TitleSlide.TitleSlideParameters, TitleSlide.TitleSlideResult> {

	/** Version Id */
	private static final long serialVersionUID = 1L;

	/** Formatter for the date and time of the slide. */
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeUtils.createDateTimeFormatter("dd-MM-yyyy");

	/** Constructor for bean deserialization. Do not remove! */
	@JsonCreator
	public TitleSlide() {
	}

	/**
	 * Creates a new title-slide with default subtitles.
	 *
	 * @param title
	 * 		The title.
	 * @param reportProfile
	 * 		The report-profile containing the necessary information for the subtitles.
	 * @param projectName
	 * 		The resolved name of the project the report was created for.
	 */
	public TitleSlide(String title, ReportProfile reportProfile, String projectName) {
		// Both parameters are written through the base class's parameter object, so this
		// constructor relies on it existing once the implicit super() has run.
		getSlideParameters().setTitle(title);
		// The subtitle text is computed once here. A later change to the profile or project name
		// does not update it unless it is set again.
		getSlideParameters().setSubTitles(createDefaultSubtitles(reportProfile, projectName));
	}

	@Override
	protected TitleSlideParameters instantiateSlideParameters() {
		return new TitleSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.TITLE;
	}

	/** Creates default subtitles (dates and project name) for the given report profile and project name. */
	private static String createDefaultSubtitles(ReportProfile reportProfile, String projectName) {
		// Both dates use the day-month-year pattern, for example "05-03-2024". The formatting does
		// not depend on whether the boundary is a named baseline.
		String startDate = DateTimeUtils
				.formatTimestamp(reportProfile.getBaselineWithType().getTimestamp(), DATE_FORMATTER);
		String endDate = DateTimeUtils.formatTimestamp(reportProfile.getEndWithType().getTimestamp(), DATE_FORMATTER);

		// Only boundaries typed BASELINE carry a name worth showing. Any other type shows the bare
		// date.
		boolean hasStartBaseline = reportProfile
				.getBaselineWithType().getType() == ReportProfile.EReportBaselineType.BASELINE;
		boolean hasEndBaseline = reportProfile
				.getEndWithType().getType() == ReportProfile.EReportBaselineType.BASELINE;

		StringBuilder subTitleBuilder = new StringBuilder();
		if (hasStartBaseline) {
			// A named baseline renders as "Release 1 (05-03-2024)". The date is always kept in
			// parentheses after the name.
			subTitleBuilder.append(reportProfile.getBaselineWithType().getName() + " (" + startDate + ")");
		} else {
			subTitleBuilder.append(startDate);
		}
		// The start part, " to ", and the end part are always present, even when both resolve to
		// the same date.
		subTitleBuilder.append(" to ");
		if (hasEndBaseline) {
			subTitleBuilder.append(reportProfile.getEndWithType().getName() + " (" + endDate + ")");
		} else {
			subTitleBuilder.append(endDate);
		}
		// The project line follows a newline, so the subtitle field holds two lines. A null
		// projectName is appended as the text "null".
		subTitleBuilder.append("\nProject: ");
		subTitleBuilder.append(projectName);

		return subTitleBuilder.toString();
	}

	@Override
	public void resetRenderData() {
		// Only the base class's render data is cleared. The title, the subtitles and the image IDs
		// are user settings and keep their values.
		super.resetRenderData();
	}

	/** The {@link TitleSlideResult last generated data}. */
	@ExportToTypeScript
	public static class TitleSlideResult extends SlideRenderDataBase {

		/** For serialization. */
		private static final long serialVersionUID = 1L;

		/** The name of the JSON property to store {@link #headerImageUrl}. */
		private static final String HEADER_IMAGE_URL_PROPERTY = "headerImageUrl";

		/** The name of the JSON property to store {@link #companyLogoUrl}. */
		private static final String COMPANY_LOGO_URL_PROPERTY = "companyLogoUrl";

		/** The URL of the header image with "static" as the base path. */
		@JsonProperty(HEADER_IMAGE_URL_PROPERTY)
		public final String headerImageUrl;

		/** The URL of the company logo image with "static" as the base path. */
		@JsonProperty(COMPANY_LOGO_URL_PROPERTY)
		public final String companyLogoUrl;

		/** Constructor. */
		@JsonCreator
		public TitleSlideResult(
				@JsonProperty(HEADER_IMAGE_URL_PROPERTY) String headerImageUrl,
				@JsonProperty(COMPANY_LOGO_URL_PROPERTY) String companyLogoUrl) {
			this.headerImageUrl = headerImageUrl;
			this.companyLogoUrl = companyLogoUrl;
		}
	}

	/**
	 * The configurable options for a title slide
	 */
	@ExportToTypeScript
	public static class TitleSlideParameters extends SlideParametersBase {

		/** For serialization */
		private static final long serialVersionUID = 1L;

		@JsonProperty("title")
		@SlideParameter(formattedName = "Presentation Title", type = ESlideOptionType.MULTILINE_STRING, inputHint = "Markdown supported")
		private String title;

		@JsonProperty("subTitles")
		@SlideParameter(formattedName = "Subtitles", type = ESlideOptionType.MULTILINE_STRING, inputHint = "Markdown supported")
		private String subTitles;

		/**
		 * The default banner path stays in place until the user uploads an image or
		 * deserialization supplies a different value.
		 */
		@JsonProperty("headerImageId")
		@SlideParameter(formattedName = "Banner Image", type = ESlideOptionType.IMAGE_UPLOAD, inputHint = "")
		private String headerImageId = "images/reports/report-cover-strip.jpg";

		@JsonProperty("companyLogoId")
		@SlideParameter(formattedName = "Company Logo", type = ESlideOptionType.IMAGE_UPLOAD, inputHint = "")
		private String companyLogoId = "images/reports/cqse-logo.png";

		/** Always returns an empty list ({@link java.util.Collections#emptyList()}). */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// A title slide reads no project data. It therefore reports no project references, and
			// the result is immutable.
			return Collections.emptyList();
		}

		/** Setter intended only for internal use. */
		public void setTitle(String title) {
			this.title = title;
		}

		/** Setter intended only for internal use. */
		public void setSubTitles(String subTitles) {
			this.subTitles = subTitles;
		}

		/** Returns the ID of the header image. */
		public String getHeaderImageId() {
			return headerImageId;
		}

		/** Returns the ID of the company logo image. */
		public String getCompanyLogoId() {
			return companyLogoId;
		}
	}
}
