package com.melnevo.index.repository.git.github.data;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.repository.git.github.data.CheckRun.CheckRunAnnotation;
import com.melnevo.index.repository.git.github.data.CheckRun.Output;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Builds GitHub check-run output text and annotations from findings and review comments, keeping
 * to the text-size limit.
 */
public class CheckRunUtils {

	/** Content corresponding to annotation level failure */
	private static final String ANNOTATION_LEVEL_FAILURE = "failure";

	/** Content corresponding to annotation level warning */
	private static final String ANNOTATION_LEVEL_WARNING = "warning";

	/**
	 * Restriction on how many characters of text a field of
	 * {@link CheckRun.Output} is allowed to contain
	 */
	private static final int CHECK_RUN_TEXT_FIELD_LIMIT = 64000;

	/**
	 * Restriction on how many annotations are allowed for one
	 * {@link CheckRun.Output}
	 */
	public static final int CHECK_RUN_ANNOTATIONS_LIMIT = 50;

	/** Successful {@link CheckRun} conclusion */
	public static final String SUCCESS_CONCLUSION = "success";

	/** Neutral {@link CheckRun} conclusion */
	public static final String NEUTRAL_CONCLUSION = "neutral";

	/** "Action required" {@link CheckRun} conclusion */
	public static final String ACTION_REQUIRED_CONCLUSION = "action_required";

	/**
	 * {@link java.time.format.DateTimeFormatter} to transform
	 * {@link java.time.LocalDateTime} into a {@link String} that is compliant
	 * with the ISO 8601 standard, since GitHub requires the respective format
	 */
	public static final DateTimeFormatter ISO_8601_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

	/** Status "Completed" of running {@link CheckRun} instances */
	public static final String COMPLETED_STATUS = "completed";

	/**
	 * Creates the {@link CheckRun.Output} of a {@link CheckRun} that does not
	 * contain specific finding information, such as
	 * {@link CheckRun.CheckRunAnnotation} instances
	 *
	 * @param checkRunOutput
	 *            object to be filled
	 * @param badgeAsMarkdown
	 *            string representation of a Melnevo badge in markdown format
	 */
	public static Output createCheckRunOutputWithoutDetails(Output checkRunOutput, String badgeAsMarkdown) {
		// Any text already in the output is overwritten with the badge alone.
		checkRunOutput.setText(badgeAsMarkdown);
		return checkRunOutput;
	}

	/**
	 * Creates the {@link CheckRun.Output} for a {@link CheckRun} that contains
	 * no {@link CheckRun.CheckRunAnnotation} instances, but provides details in
	 * its text
	 *
	 * @param addedFindingsForVoting
	 *            decisive findings considered for voting
	 * @param linkProvider
	 *            returns links to findings in Melnevo
	 * @param checkRunOutput
	 *            object to be filled
	 * @return {@link CheckRun.Output} without annotations
	 */
	public static Output createCheckRunOutputWithoutAnnotations(List<TrackedFinding> addedFindingsForVoting,
			MelnevoCommitLinkProvider linkProvider, Output checkRunOutput) {
		// The badge already stored as the output text is read here and becomes the start of the
		// new text, so the badge must be set before this call.
		checkRunOutput.setText(
				createCheckRunOutputDetails(addedFindingsForVoting, linkProvider, checkRunOutput.getText()));
		// An empty array rather than null, so the output carries an explicit empty list of
		// annotations.
		checkRunOutput.setAnnotations(new CheckRunAnnotation[0]);

		int addedFindingsCountForVoting = addedFindingsForVoting.size();
		if (addedFindingsCountForVoting == 0) {
			checkRunOutput.setSummary("No new findings introduced by this pull request");
			return checkRunOutput;
		}

		// For example, with 3 findings pluralize yields "...introduce 3 new findings", while 1
		// finding keeps the singular.
		String description = "This pull request would introduce " + addedFindingsCountForVoting + " new finding";
		checkRunOutput.setSummary(StringUtils.pluralize(description, addedFindingsCountForVoting));

		return checkRunOutput;
	}

	/**
	 * Appends information about the findings to the corresponding
	 * {@link CheckRun.Output} field text of a {@link CheckRun}.
	 * 
	 * @param addedFindings
	 *            decisive findings considered for voting
	 * @param linkProvider
	 *            returns links to findings in Melnevo
	 * @param badgeAsMarkdown
	 *            badge as markdown image
	 * @return a string containing the text: badge as markdown image, followed
	 *         by the list of findings and the corresponding links
	 */
	private static String createCheckRunOutputDetails(List<TrackedFinding> addedFindings,
			MelnevoCommitLinkProvider linkProvider, String badgeAsMarkdown) {
		StringBuilder builder = new StringBuilder();
		// The badge always comes first, followed by a blank line, whether or not there are any
		// findings.
		builder.append(badgeAsMarkdown).append('\n').append('\n');

		if (addedFindings.isEmpty()) {
			builder.append("There are no finding details to show.");
			return builder.toString();
		}

		for (TrackedFinding finding : addedFindings) {
			// the last appended item may exceed the limit; the text is
			// truncated afterwards
			if (builder.length() >= CHECK_RUN_TEXT_FIELD_LIMIT) {
				break;
			}

			// Findings without a text region are reported on line 1, the same fallback
			// createAnnotations uses.
			int line = 1;
			ElementLocation location = finding.getLocation();
			if (location instanceof TextRegionLocation) {
				line = ((TextRegionLocation) location).getRawStartLine();
			}

			String uniformPath = finding.getLocation().getUniformPath();
			builder.append("* ").append(uniformPath).append("#").append(line).append(": ").append(finding.getMessage())
					.append(" [(view in Melnevo)](").append(linkProvider.createFindingsDetailLink(finding.getId()))
					.append(")").append('\n');
		}

		// Only a text that grew past the limit is shortened; a text of exactly 64000 characters is
		// kept whole with no "and more" line.
		if (builder.length() > CHECK_RUN_TEXT_FIELD_LIMIT) {
			return truncateOutputText(builder.toString());
		}

		return builder.toString();
	}

	/**
	 * Returns a shortened version of the given text where list items are
	 * removed from the end until the text fits the limit. Afterwards, a new
	 * line 'and more ...' is appended.
	 * 
	 * @param outputText
	 *            the string to be shortened
	 */
	private static String truncateOutputText(String outputText) {
		// Each pass cuts the text at its last '*', dropping one list item, so the text keeps only
		// whole items. The appended "\nand more ..." line may take the result up to 13 characters
		// past the limit.
		while (outputText.length() > CHECK_RUN_TEXT_FIELD_LIMIT) {
			outputText = StringUtils.removeLastPart(outputText, '*');
		}
		outputText += "\nand more ...";
		return outputText;
	}

	/**
	 * Creates a list of {@link CheckRun.CheckRunAnnotation} instances from
	 * {@link IReviewComment} instances.
	 * 
	 * @param reviewComments
	 *            will be transformed into annotations
	 * @return list of {@link CheckRun.CheckRunAnnotation} instances
	 */
	public static List<CheckRunAnnotation> createAnnotations(List<IReviewComment> reviewComments) {
		List<CheckRunAnnotation> annotations = new ArrayList<>();
		for (IReviewComment reviewComment : reviewComments) {
			ElementLocation location = reviewComment.getLocation();
			String commentContent = reviewComment.getText();
			if (commentContent.length() > CHECK_RUN_TEXT_FIELD_LIMIT) {
				// 60 characters are kept and the 4-character " ..." is added, so the text is
				// exactly 64000 characters long.
				commentContent = commentContent.substring(0, CHECK_RUN_TEXT_FIELD_LIMIT - 4) + " ...";
			}

			CheckRunAnnotation annotation = new CheckRunAnnotation(location.getUniformPath(), commentContent);
			if (location instanceof TextRegionLocation) {
				annotation.setStartLine(((TextRegionLocation) location).getRawStartLine());
				annotation.setEndLine(((TextRegionLocation) location).getRawEndLine());
			} else {
				annotation.setStartLine(1);
				annotation.setEndLine(1);
			}

			// Only yellow assessments become warnings; every other assessment, red included, is
			// reported as a failure.
			if (reviewComment.getAssessment() == ETrafficLightColor.YELLOW) {
				annotation.setAnnotationLevel(ANNOTATION_LEVEL_WARNING);
			} else {
				annotation.setAnnotationLevel(ANNOTATION_LEVEL_FAILURE);
			}

			annotations.add(annotation);
		}
		return annotations;
	}

}
