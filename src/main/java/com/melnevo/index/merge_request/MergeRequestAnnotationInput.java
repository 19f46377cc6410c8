package com.melnevo.index.merge_request;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.commons.links.MelnevoProjectLinkProvider;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedSpecItemsDelta;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Input data for annotating a merge request.
 */
public class MergeRequestAnnotationInput {

	/** Findings added, removed, and relocated between the two commits. */
	public final FindingDelta findingsDelta;

	/**
	 * Same as {@link #findingsDelta}, but excluding those findings which were
	 * already present in the target branch. Thus, this delta is primarily
	 * intended to be presented in the badges.
	 */
	private final FindingDelta relevantFindingsDelta;

	/** {@code true} if yellow findings should be ignored for approval votes. */
	private final boolean ignoreYellowFindingsForVotes;

	/** {@code true} if yellow findings should be ignored for line comments. */
	private final boolean ignoreYellowFindingsForComments;

	/** Latest commit in the source branch. */
	public final CommitDescriptor sourceCommit;

	/** Latest commit in the target branch. */
	public final CommitDescriptor targetCommit;

	/** Merge base between source and target commit. */
	public final MergeBaseInfo mergeBase;

	/** The merge request to annotate. */
	public final MergeRequest mergeRequest;

	/** Delta of impacted requirements. */
	public final ImpactedSpecItemsDelta impactedSpecItemsDelta;

	/** Constructor. */
	public MergeRequestAnnotationInput(FindingDelta findingsDelta, FindingDelta relevantFindingsDelta,
			boolean ignoreYellowFindingsForVotes, boolean ignoreYellowFindingsForComments,
			CommitDescriptor sourceCommit, CommitDescriptor targetCommit, MergeBaseInfo mergeBase,
			MergeRequest mergeRequest, ImpactedSpecItemsDelta impactedSpecItemsDelta) {
		this.findingsDelta = findingsDelta;
		this.relevantFindingsDelta = relevantFindingsDelta;
		this.ignoreYellowFindingsForVotes = ignoreYellowFindingsForVotes;
		this.ignoreYellowFindingsForComments = ignoreYellowFindingsForComments;
		this.sourceCommit = sourceCommit;
		this.targetCommit = targetCommit;
		this.mergeBase = mergeBase;
		this.mergeRequest = mergeRequest;
		this.impactedSpecItemsDelta = impactedSpecItemsDelta;
	}

	/**
	 * Returns the list of added findings which are considered for the merge
	 * request voting. If yellow findings should be ignored this only returns
	 * red added findings, else it returns all added findings.
	 */
	public List<TrackedFinding> getAddedFindingsForVoting() {
		return getRelevantAddedFindings(ignoreYellowFindingsForVotes);
	}

	/**
	 * Returns the list of added findings which are considered for the merge
	 * request review comments. If yellow findings should be ignored this only
	 * returns red added findings, else it returns all added findings.
	 */
	public List<TrackedFinding> getAddedFindingsForLineComments() {
		return getRelevantAddedFindings(ignoreYellowFindingsForComments);
	}

	/**
	 * Returns a list of relevant added findings based on the ignoring of yellow
	 * findings.
	 */
	private List<TrackedFinding> getRelevantAddedFindings(boolean ignoreYellowFindings) {
		// Always reads from the relevant delta, never from findingsDelta, so findings already
		// present in the target branch are never voted on or commented on.
		List<TrackedFinding> relevantAddedFindings = relevantFindingsDelta.getAddedFindings();
		if (ignoreYellowFindings) {
			// Only findings assessed exactly RED pass; yellow and any other assessment are
			// dropped. Example: added findings assessed [RED, YELLOW, RED] leave two when yellow
			// is ignored.
			return CollectionUtils.filter(relevantAddedFindings,
					finding -> finding.getAssessment() == ETrafficLightColor.RED);
		}

		// Without filtering, the delta's own list is returned as is, so callers get every added
		// finding whatever its assessment.
		return relevantAddedFindings;
	}

	/**
	 * Builds up a markdown string with the findings badge and a link to Melnevo.
	 *
	 * @param showRequirementsBadge
	 *            whether to include the badge for impacted requirements.
	 */
	public String buildMergeBadgesAsMarkdown(MelnevoProjectLinkProvider linkProvider, boolean showRequirementsBadge) {
		StringBuilder builder = new StringBuilder();
		// One details link is shared by all badges, so clicking any badge opens the same merge
		// request view.
		String linkText = linkProvider.createMergeRequestDetailsLink(mergeRequest.identifier);

		// The logo is appended first, so it always leads the badge row.
		appendMarkdownImage(builder, "Melnevo's logo", linkProvider.createMelnevoLogoLink(), linkText);

		// The counts come from relevantFindingsDelta, not findingsDelta, so the badge leaves out
		// findings that were already present in the target branch.
		var findingsBadgeUrl = linkProvider.createStaticFindingsBadgeUrl(
				relevantFindingsDelta.getNumberOfAddedFindings(),
				relevantFindingsDelta.getNumberOfFindingsInChangedCode(),
				relevantFindingsDelta.getNumberOfRemovedFindings()
		);
		appendMarkdownImage(builder, getAltText(relevantFindingsDelta), findingsBadgeUrl, linkText);

		// The requirements badge is optional and, when shown, always comes last.
		if (showRequirementsBadge) {
			appendMarkdownImage(
					builder,
					getAltText(impactedSpecItemsDelta),
					linkProvider.createStaticSpecItemsBadgeUrl(impactedSpecItemsDelta.size()),
					linkText
			);
		}
		return builder.toString();
	}

	private static void appendMarkdownImage(StringBuilder builder, String altText, String linkTarget,
			String linkText) {
		// Produces a linked image, "[![alt](image)](link)". The trailing spaces separate
		// consecutive badges on one line, so the result always ends in three spaces.
		builder.append("[![").append(altText).append("](").append(linkTarget).append(")](").append(linkText)
				.append(")   ");
	}

	/**
	 * Used for badge alt text, so the three numbers appear in the same order as they are passed to
	 * the findings badge URL: added, in changed code, removed. Example: "3 added, 1 in changed
	 * code, 0 removed".
	 */
	private static String getAltText(FindingDelta unflaggedFindings) {
		return String.format("%d added, %d in changed code, %d removed",
				unflaggedFindings.getNumberOfAddedFindings(), unflaggedFindings.getNumberOfFindingsInChangedCode(),
				unflaggedFindings.getNumberOfRemovedFindings());
	}

	private static String getAltText(ImpactedSpecItemsDelta impactedRequirementsDelta) {
		// Example: a delta of size 2 yields "2 affected specification items".
		return impactedRequirementsDelta.size() + " affected specification items";
	}

	/**
	 * Creates a link to the merge request details view.
	 */
	public String createMergeRequestDetailsLink(MelnevoCommitLinkProvider linkProvider) {
		return linkProvider.createMergeRequestDetailsLink(mergeRequest.identifier);
	}
}
