/*
 * Turns findings and review comments into the parts of a GitHub check run: an output with title,
 * summary and Markdown text, and a list of line annotations. The output is built with an empty
 * annotation array, and createAnnotations produces the annotations separately;
 * CHECK_RUN_ANNOTATIONS_LIMIT caps how many go into one update request. Both the Markdown text and
 * each annotation message are held to CHECK_RUN_TEXT_FIELD_LIMIT characters. The other constants
 * are conclusion, status and timestamp-format values for callers filling in a check run.
 */
package com.melnevo.index.repository.git.github.data;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.index.comments.IReviewComment;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class for creating readable output for GitHub's check-run API.
 */
public class CheckRunUtils {

	private static final String ANNOTATION_LEVEL_FAILURE = "failure";
	private static final String ANNOTATION_LEVEL_WARNING = "warning";

	/**
	 * Maximum number of characters used for a check run text field.
	 */
	private static final int CHECK_RUN_TEXT_FIELD_LIMIT = 64000;

	/**
	 * Maximum amount of annotations that can be submitted in a single update request.
	 */
	public static final int CHECK_RUN_ANNOTATIONS_LIMIT = 50;

	public static final String SUCCESS_CONCLUSION = "success";
	public static final String NEUTRAL_CONCLUSION = "neutral";
	public static final String ACTION_REQUIRED_CONCLUSION = "action_required";

	public static final DateTimeFormatter ISO_8601_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

	public static final String COMPLETED_STATUS = "completed";

	/**
	 * Creates a {@link CheckRun.Output} based on the given {@link TrackedFinding}s and the given badge.
	 * <p>
	 * Note: The output contains no annotations. These are submitted separately after the check run was created.
	 */
	public static CheckRun.Output createCheckRunOutputWithoutAnnotations(boolean isVotingEnabled,
			List<TrackedFinding> addedFindingsForVoting, MelnevoCommitLinkProvider linkProvider,
			String badgeAsMarkdown) {

		CheckRun.Output checkRunOutput = new CheckRun.Output("Added Findings");
		// The text is set before the voting and empty checks, so even the early returns carry
		// details text, which in those cases is the fixed no-details message.
		checkRunOutput.setText(
				createCheckRunOutputDetails(isVotingEnabled, addedFindingsForVoting, linkProvider, badgeAsMarkdown));

		// we submit the annotations in a separate request after the check run was created
		checkRunOutput.setAnnotations(new CheckRun.CheckRunAnnotation[0]);

		if (!isVotingEnabled) {
			checkRunOutput.setSummary("Voting is disabled for this pull request.");
			return checkRunOutput;
		}

		int addedFindingsCountForVoting = addedFindingsForVoting.size();
		// Voting is enabled but there are no added findings, so the summary says this; the text
		// was already set to the no-details message.
		if (addedFindingsCountForVoting == 0) {
			checkRunOutput.setSummary("No new findings introduced by this pull request");
			return checkRunOutput;
		}

		String description = "This pull request would introduce " + addedFindingsCountForVoting + " new finding";

		// The sentence is written in the singular and passed with the count, so pluralize can
		// choose the wording for that count.
		checkRunOutput.setSummary(StringUtils.pluralize(description, addedFindingsCountForVoting));
		return checkRunOutput;
	}

	/**
	 * Checks-Api limit the body of a check run to a maximum of {@link #CHECK_RUN_TEXT_FIELD_LIMIT}
	 */
	private static String createCheckRunOutputDetails(boolean isVotingEnabled,
			List<TrackedFinding> addedFindings, MelnevoCommitLinkProvider linkProvider, String badgeAsMarkdown) {
		// Disabled voting or an empty list gives a fixed message instead of an empty body.
		if (addedFindings.isEmpty() || !isVotingEnabled) {
			return "There are no finding details to show.";
		}
		StringBuilder builder = new StringBuilder();
		// The badge Markdown comes first, followed by a blank line.
		builder.append(badgeAsMarkdown).append('\n').append('\n');
		for (TrackedFinding finding : addedFindings) {
			// The limit is checked before each entry, so the last entry appended can push the text
			// past it. For example, at 63,990 characters a 200-character entry brings the length
			// to 64,190, the loop then stops, and the text goes to truncation below.
			if (builder.length() >= CHECK_RUN_TEXT_FIELD_LIMIT) {
				break;
			}
			ElementLocation location = finding.getLocation();
			int line = 1;
			if (location instanceof TextRegionLocation) {
				line = ((TextRegionLocation) location).getRawStartLine();
			}
			String uniformPath = finding.getLocation().getUniformPath();
			// Each entry is a Markdown bullet with path#line, the message, and a link to the
			// finding's detail page from the link provider.
			builder.append("* ").append(uniformPath).append("#").append(line)
					.append(": ").append(finding.getMessage())
					.append(" [(view in Melnevo)](")
					.append(linkProvider.createFindingsDetailLink(finding.getId())).append(")")
					.append('\n');
		}
		if (builder.length() > CHECK_RUN_TEXT_FIELD_LIMIT) {
			return truncateOutputText(builder.toString());
		}
		return builder.toString();
	}

	private static String truncateOutputText(String outputText) {
		// The loop repeatedly applies removeLastPart with the '*' that starts every entry while
		// the text is still above the limit, and the 'and more' note is added afterwards.
		while (outputText.length() > CHECK_RUN_TEXT_FIELD_LIMIT) {
			outputText = StringUtils.removeLastPart(outputText, '*');
		}
		outputText = outputText + "\nand more ...";
		return outputText;
	}

	/**
	 * Creates one annotation per review comment, in input order. No batching to
	 * CHECK_RUN_ANNOTATIONS_LIMIT happens here.
	 */
	public static List<CheckRun.CheckRunAnnotation> createAnnotations(List<IReviewComment> reviewComments) {
		List<CheckRun.CheckRunAnnotation> annotations = new ArrayList<>();
		for (IReviewComment reviewComment : reviewComments) {
			ElementLocation location = reviewComment.getLocation();

			String commentContent = reviewComment.getText();
			if (commentContent.length() > CHECK_RUN_TEXT_FIELD_LIMIT) {
				// 63,996 kept characters plus the 4-character " ..." make exactly 64,000, the
				// limit. For example, a 70,000-character comment ends up 64,000 characters long.
				commentContent = commentContent.substring(0, 63996) + " ...";
			}
			CheckRun.CheckRunAnnotation annotation = new CheckRun.CheckRunAnnotation(
					location.getUniformPath(), commentContent);
			if (location instanceof TextRegionLocation) {
				annotation.setStartLine(((TextRegionLocation) location).getRawStartLine());
				annotation.setEndLine(((TextRegionLocation) location).getRawEndLine());
			} else {
				annotation.setStartLine(1);
				annotation.setEndLine(1);
			}
			// Yellow comments become warnings, all others become failures.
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
