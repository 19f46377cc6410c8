/*
 * Turns one commit alert into a review comment that always has a red assessment. The comment is
 * marked new only when the alert's commit is the commit under review. getText and getMarkdownText
 * build the same message in two formats, each ending with a link to the alert's details. A
 * location is given only for inconsistent clone change alerts, and it is narrowed to the file when
 * the reviewed commit differs from the alert's commit.
 */
package com.melnevo.index.comments;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.clone.InconsistentCloneChangeContext;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.markup.MarkupUtils;

public class CommitAlertCommentProvider implements IReviewComment {
	private final CommitAlert commitAlert;
	private final MelnevoCommitLinkProvider linkProvider;
	/** The commit we are currently looking at in the review. */
	private final CommitDescriptor commentedCommit;
	/** The commit the alert was created in. */
	private final CommitDescriptor alertCommit;

	public CommitAlertCommentProvider(CommitAlert commitAlert, CommitDescriptor commentedCommit,
			CommitDescriptor alertCommit,
			MelnevoCommitLinkProvider linkProvider) {
		this.commitAlert = commitAlert;
		this.commentedCommit = commentedCommit;
		this.alertCommit = alertCommit;
		this.linkProvider = linkProvider;
	}

	@Override
	public ETrafficLightColor getAssessment() {
		return ETrafficLightColor.RED;
	}

	@Override
	public ElementLocation getLocation() {
		// Only this context type carries a location; every other alert context ends at the null
		// return below.
		if (commitAlert.getContext() instanceof InconsistentCloneChangeContext) {
			if (alertCommit.equals(commentedCommit)) {
				return ((InconsistentCloneChangeContext) commitAlert.getContext()).getExpectedCloneLocation();
			} else {
				// For a later commit only the uniform path is kept, so the comment points at the
				// file. The default getStartLine then yields 1, because a plain ElementLocation is
				// not a TextRegionLocation.
				return new ElementLocation(
						((InconsistentCloneChangeContext) commitAlert.getContext()).getExpectedCloneLocation()
								.getUniformPath());
			}
		}
		// Callers must handle null, which here means the alert has no location.
		return null;
	}

	@Override
	public String getText() {
		StringBuilder sb = new StringBuilder();

		sb.append("[Alert] ");

		// This uses the same commit equality as getLocation, so a "[New]" comment is also the one
		// that keeps the exact clone location.
		if (isNewFinding()) {
			sb.append("[New] ");
		}

		// The plain-text variant unescapes markdown symbols in the message and puts the raw
		// details link on its own line.
		return sb.append(MarkupUtils.unescapeMarkdownRelevantSymbols(commitAlert.getMessage())).append("\n")
				.append(linkProvider.createCommitAlertDetailsLink(alertCommit)).toString();
	}

	@Override
	public String getMarkdownText() {
		StringBuilder sb = new StringBuilder();

		sb.append("**[Alert]** ");

		if (isNewFinding()) {
			sb.append("**[New]** ");
		}

		// The markdown variant keeps the message as it is and wraps the same details link in
		// markdown link syntax.
		return sb
				.append(commitAlert.getMessage()).append(" [(view in Melnevo)](")
				.append(linkProvider.createCommitAlertDetailsLink(alertCommit)).append(")").toString();
	}

	@Override
	public String getMelnevoCommitDetailUrl() {
		return linkProvider.createCommitAlertDetailsLink(alertCommit);
	}

	private boolean isNewFinding() {
		return alertCommit.equals(commentedCommit);
	}

	@Override
	public String getCategory() {
		return NO_CATEGORY;
	}
}
