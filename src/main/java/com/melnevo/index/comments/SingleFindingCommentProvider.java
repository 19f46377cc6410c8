package com.melnevo.index.comments;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Builds a comment for one tracked findings. Contains the original finding's
 * information and a link to the finding in Melnevo.
 *
 */
public class SingleFindingCommentProvider implements IReviewComment {
	protected final TrackedFinding finding;
	protected final MelnevoCommitLinkProvider linkProvider;
	private final CommitDescriptor commentedCommit;

	/**
	 * Creates a comment provider for the passed finding.
	 *
	 * @param finding      the finding that shall be represented by this review
	 *                     comment
	 * @param linkProvider generates links into Melnevo for the given finding
	 */
	public SingleFindingCommentProvider(TrackedFinding finding,
			CommitDescriptor commentedCommit, MelnevoCommitLinkProvider linkProvider) {
		this.finding = finding;
		this.commentedCommit = commentedCommit;
		this.linkProvider = linkProvider;
	}

	@Override
	public ETrafficLightColor getAssessment() {
		return finding.getAssessment();
	}

	@Override
	public ElementLocation getLocation() {
		return finding.getLocation();
	}

	@Override
	public String getText() {
		// Plain text strips Markdown escapes from the message and puts the bare link on its own
		// line.
		StringBuilder sb = new StringBuilder();
		if (isNewFinding()) {
			sb.append("[New] ");
		}
		return sb
				.append(MarkupUtils.unescapeMarkdownRelevantSymbols(finding.getMessage()))
				.append("\n")
				.append(linkProvider.createFindingsDetailLink(finding.getId()))
				.toString();
	}

	@Override
	public String getMarkdownText() {
		StringBuilder sb = new StringBuilder();
		if (isNewFinding()) {
			sb.append("**[New]** ");
		}
		// The message is emitted as stored, since it already carries the escapes Markdown needs.
		return sb.append(finding.getMessage())
				.append(" [(view in Melnevo)](")
				.append(linkProvider.createFindingsDetailLink(finding.getId()))
				.append(")")
				.toString();
	}

	@Override
	public String getMelnevoCommitDetailUrl() {
		return linkProvider.createFindingsDetailLink(finding.getId());
	}

	/**
	 * Returns true if passed finding has been added in the commit that shall be
	 * checked.
	 */
	protected boolean isNewFinding() {
		return FindingUtils.findingWasAddedInCommit(finding, commentedCommit);
	}
}
