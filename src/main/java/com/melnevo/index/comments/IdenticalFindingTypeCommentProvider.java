package com.melnevo.index.comments;

import com.google.common.collect.ImmutableMap;
import com.melnevo.commons.links.MelnevoCommitLinkProvider;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Comment provider that generates comments for {@link TrackedFinding}s of the
 * same type but in different locations within the same file. If a certain
 * threshold of findings is reached, a comment is generated that only links to
 * all findings in Melnevo instead.
 */
public class IdenticalFindingTypeCommentProvider extends MultiFindingCommentProviderBase {

	private static final String DEFAULT_MESSAGE = "This file contains %d instances of: ";
	private static final String MISSING_INTERFACE_COMMENTS_MESSAGE = "In this file %d interface comments are missing. Consider adding explanatory comments or restricting the visibility.";
	private static final String PUBLIC_ATTRIBUTES_MESSAGE = "This file has %d public attributes, which can be an indicator for poor encapsulation. You could resolve this by using getters and setters or by restricting the visibility, if possible.";

	private static final int FINDINGS_PER_COMMENT_LIMIT = 10;

	/**
	 * List of finding types for which a more fine-grained intro message description
	 * should be used instead of the template.
	 *
	 * Note: The comment and format message needs to have a single parameter for
	 * adding the number of review comments.
	 */
	public static final Map<String, String> TYPE_IDS_TO_INTRODUCTION_MESSAGE_MAP = ImmutableMap.of(
			  IndexFinding.makeFindingTypeId("Comments", "Missing Interface Comment"), MISSING_INTERFACE_COMMENTS_MESSAGE,
			  IndexFinding.makeFindingTypeId("Code Anomalies", "Public class attribute"), PUBLIC_ATTRIBUTES_MESSAGE,
			  IndexFinding.makeFindingTypeId("Code Anomalies", "Public class attribute (C++)"), PUBLIC_ATTRIBUTES_MESSAGE
	);

	public IdenticalFindingTypeCommentProvider(
			FindingsForReviewComment findingsForReviewComment,
			CommitDescriptor commentedCommit,
			MelnevoCommitLinkProvider linkProvider
	) {
		super(findingsForReviewComment, commentedCommit, linkProvider);
	}

	/**
	 * The flag is true for Markdown output, where the finding message is used as stored; for plain
	 * text its Markdown escapes are removed first.
	 */
	private String getFormatString(boolean escapeMarkdownSymbols) {
			// Types without a dedicated intro get the generic count sentence followed by the
			// message of the finding this provider was built from.
			if (!TYPE_IDS_TO_INTRODUCTION_MESSAGE_MAP.containsKey(finding.getTypeId())) {
				// The message becomes part of a format string, so '%' has to be escaped
				if (escapeMarkdownSymbols) {
					// A finding message such as "50% covered" would otherwise be read as a format
					// specifier by String.format and fail or misformat.
					return DEFAULT_MESSAGE + String.valueOf(finding.getMessage()).replace("%", "%%");
				} else {
					return DEFAULT_MESSAGE
							+ String.valueOf(MarkupUtils.unescapeMarkdownRelevantSymbols(finding.getMessage()))
									.replace("%", "%%");
				}
			}

			return TYPE_IDS_TO_INTRODUCTION_MESSAGE_MAP.get(finding.getTypeId());
	}

	@Override
	public String getText() {
		return getCommentText("[New] ", "Line %d: %s", "\n", false);
	}

	@Override
	public String getMarkdownText() {
		return getCommentText("**[New]** ", "[Line %d](%s)", ",\n", true);
	}

	private String getCommentText(String label, String findingFormatString, String findingSeparator, boolean escapeMarkdownSymbols) {
		StringBuilder sb = new StringBuilder();

		if (isNewFinding()) {
			sb.append(label);
		}

		String formatString = getFormatString(escapeMarkdownSymbols);

		// The count fills the single %d of the format string; custom intro messages must keep
		// exactly one such parameter.
		sb.append(String.format(formatString, getFindingsToComment().size()));
		sb.append("\n");
		sb.append("\n");
		sb.append("View in Melnevo:");
		sb.append("\n");

		// Sorting happens on every call, so the count above and the list here come from separately
		// built but equally ordered lists.
		List<TrackedFinding> findingsToComment = getFindingsToComment();
		// With 11 or more findings only one commit-details link is emitted; up to 10 are listed
		// line by line.
		if (findingsToComment.size() > FINDINGS_PER_COMMENT_LIMIT) {
			// Only provide link to commit details instead of listing all findings if limit is exceeded
			sb.append(linkProvider.createCommitDetailsLink());
		} else {
			sb.append(createFindingLinks(findingFormatString, findingSeparator, findingsToComment));
		}
		return sb.toString();
	}

	private String createFindingLinks(
			String findingFormatString,
			String findingSeparator,
			List<TrackedFinding> findingsToComment
	) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < findingsToComment.size(); i++) {
			// The separator goes only between entries, so no trailing comma or newline ends the
			// list.
			if (i > 0) {
				sb.append(findingSeparator);
			}
			TrackedFinding finding = findingsToComment.get(i);
			sb.append(String.format(
					findingFormatString, FindingUtils.getStartLine(finding), linkProvider.createFindingsDetailLink(finding
							.getId())
			));
		}
		return sb.toString();
	}

	/**
	 * Sorted with the tracked-finding comparator so the listed order is stable between the plain
	 * and Markdown variants.
	 */
	private List<TrackedFinding> getFindingsToComment() {
		return findingsForReviewComment.getAllFindings().stream().sorted(new TrackedFinding.TrackedFindingComparator())
				.collect(Collectors.toList());
	}
}
