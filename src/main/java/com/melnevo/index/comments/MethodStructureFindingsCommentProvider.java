package com.melnevo.index.comments;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Comment provider for the structure findings of one method (e.g. its length and its nesting depth): the comment says
 * how many the method has and lists each with its line, its own message and a link to it in Melnevo.
 */
public class MethodStructureFindingsCommentProvider extends MultiFindingCommentProviderBase {

	/** Constructor. */
	public MethodStructureFindingsCommentProvider(FindingsForReviewComment findingsForReviewComment,
			CommitDescriptor commentedCommit, MelnevoCommitLinkProvider linkProvider) {
		super(findingsForReviewComment, commentedCommit, linkProvider);
	}

	@Override
	public String getText() {
		// The plain format uses its arguments in order: line, message, then the link in
		// parentheses.
		return getCommentText("[New] ", "Line %d: %s (%s)", false);
	}

	@Override
	public String getMarkdownText() {
		return getCommentText("**[New]** ", "- [Line %d](%3$s): %2$s", true);
	}

	/**
	 * Returns the count sentence followed by one line per finding, in the order of their lines; the finding format
	 * gets the line, the message and the link. Plain text has the Markdown escapes of the messages removed.
	 */
	private String getCommentText(String label, String findingFormat, boolean markdown) {
		// Related findings are listed too, sorted by start line. The sort is stable, so findings
		// on one line keep their order.
		List<TrackedFinding> findings = findingsForReviewComment.getAllFindings().stream()
				.sorted(Comparator.comparingInt(FindingUtils::getStartLine)).collect(Collectors.toList());
		StringBuilder sb = new StringBuilder();
		if (isNewFinding()) {
			sb.append(label);
		}
		// The count includes the related findings, not only the matched ones.
		sb.append("This method has ").append(findings.size()).append(" structure findings:");
		for (TrackedFinding finding : findings) {
			String message = finding.getMessage();
			if (!markdown) {
				message = MarkupUtils.unescapeMarkdownRelevantSymbols(message);
			}
			sb.append("\n").append(String.format(findingFormat, FindingUtils.getStartLine(finding), message,
					linkProvider.createFindingsDetailLink(finding.getId())));
		}
		return sb.toString();
	}
}
