package com.melnevo.index.merge_request;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.commons.links.MelnevoProjectLinkProvider;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedSpecItemsDelta;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Container object for all input data to render a comment on a merge request.
 */
public class MergeRequestAnnotationInput {

	/**
	 * Findings in complete merge request changes vs. merge base, incl. flagged
	 * findings.
	 */
	public final FindingDelta findingsDelta;

	/**
	 * Relevant subset of {@link #findingsDelta} without flagged findings. Used to
	 * render the findings badge and to select added findings.
	 */
	private final FindingDelta relevantFindingsDelta;

	/** Whether to hide yellow findings from findings votes. */
	private final boolean ignoreYellowFindingsForVotes;

	/** Whether to hide yellow findings from line comments. */
	private final boolean ignoreYellowFindingsForComments;

	/** Whether to show the findings badge on the merge request. */
	private final boolean isFindingsBadgeEnabled;

	/** Last commit on the merge request branch. */
	public final CommitDescriptor sourceCommit;

	/** Last commit on the target (e.g. master) branch. */
	public final CommitDescriptor targetCommit;

	/** The merge base. */
	public final MergeBaseInfo mergeBase;

	/**
	 * Basic info on the merge request
	 */
	public final MergeRequest mergeRequest;

	/**
	 * The impacted spec items delta
	 */
	public final ImpactedSpecItemsDelta impactedSpecItemsDelta;

	/**
	 * The test gap states.
	 */
	public final CounterSet<ETestGapState> testGapStates;

	/**
	 * The commit alerts
	 */
	public final List<CommitAlerts> commitAlerts;

	/** Constructor. */
	public MergeRequestAnnotationInput(FindingDelta findingsDelta,
									   FindingDelta relevantFindingsDelta, boolean
											   ignoreYellowFindingsForVotes,
									   boolean ignoreYellowFindingsForComments, boolean isFindingsBadgeEnabled,
									   CommitDescriptor sourceCommit, CommitDescriptor targetCommit,
									   MergeBaseInfo mergeBase,
									   MergeRequest mergeRequest, ImpactedSpecItemsDelta impactedSpecItemsDelta,
									   CounterSet<ETestGapState> testGapStates, List<CommitAlerts> commitAlerts) {
		// No argument is checked. testGapStates may be null, which suppresses the test gap badge.
		// impactedSpecItemsDelta is only read when the requirements badge is requested.
		this.findingsDelta = findingsDelta;
		this.relevantFindingsDelta = relevantFindingsDelta;
		this.ignoreYellowFindingsForVotes = ignoreYellowFindingsForVotes;
		this.ignoreYellowFindingsForComments = ignoreYellowFindingsForComments;
		this.isFindingsBadgeEnabled = isFindingsBadgeEnabled;
		this.sourceCommit = sourceCommit;
		this.targetCommit = targetCommit;
		this.mergeBase = mergeBase;
		this.mergeRequest = mergeRequest;
		this.impactedSpecItemsDelta = impactedSpecItemsDelta;
		this.testGapStates = testGapStates;
		this.commitAlerts = commitAlerts;
	}

	/** Returns the added findings that should be taken into account for voting. */
	public List<TrackedFinding> getAddedFindingsForVoting() {
		return getRelevantAddedFindings(ignoreYellowFindingsForVotes);
	}

	/** Returns the added findings that should be displayed in line comments. */
	public List<TrackedFinding> getAddedFindingsForLineComments() {
		return getRelevantAddedFindings(ignoreYellowFindingsForComments);
	}

	/**
	 * The result is based on the delta that already excludes flagged findings. When yellow is
	 * ignored, only RED findings are kept, so any assessment other than RED is dropped too.
	 */
	private List<TrackedFinding> getRelevantAddedFindings(boolean ignoreYellowFindings) {
		List<TrackedFinding> relevantAddedFindings = relevantFindingsDelta.getAddedFindings();
		if (ignoreYellowFindings) {
			return CollectionUtils.filter(relevantAddedFindings,
					finding -> finding.getAssessment() == ETrafficLightColor.RED);
		}
		return relevantAddedFindings;
	}

	/**
	 * Builds the overview Markdown for a merge request from the per-badge Markdowns
	 *
	 * @param linkProvider          the link provider to use
	 * @param showRequirementsBadge whether the requirements badge should be shown
	 * @return the markdown
	 */
	public String buildMergeBadgesAsMarkdown(MelnevoProjectLinkProvider linkProvider,
											 boolean showRequirementsBadge) {
		StringBuilder builder = new StringBuilder();
		// Every badge links to the same merge request details page.
		String linkText = linkProvider.createMergeRequestDetailsLink(mergeRequest.identifier);
		appendMarkdownImage(builder, "Melnevo's logo", linkProvider.createMelnevoLogoLink(), linkText);
		if (isFindingsBadgeEnabled) {
			// The counts come from the unflagged delta, so flagged findings never show up in the
			// badge or its alt text.
			String findingsBadgeUrl = linkProvider.createStaticFindingsBadgeUrl(
					relevantFindingsDelta.getNumberOfAddedFindings(),
					relevantFindingsDelta.getNumberOfFindingsInChangedCode(),
					relevantFindingsDelta.getNumberOfRemovedFindings());

			appendMarkdownImage(builder, getAltText(relevantFindingsDelta), findingsBadgeUrl, linkText);
		}

		// A null counter set means no test gap data is available, and that badge is left out
		// entirely.
		if (testGapStates != null) {
			double ratio = TgaAggregationUtils.calculateRatio(false, this.testGapStates);
			String tgaBadgeUrl = linkProvider.createStaticTgaBadgeUrl(ratio,
					testGapStates.getValue(ETestGapState.TESTED_CHURN),
					testGapStates.getValue(ETestGapState.UNTESTED_CHANGE),
					testGapStates.getValue(ETestGapState.UNTESTED_ADDITION));

			appendMarkdownImage(builder, getAltText(testGapStates), tgaBadgeUrl, linkText);
		}

		// impactedSpecItemsDelta must be non-null whenever this flag is true, or the size lookup
		// fails.
		if (showRequirementsBadge) {
			String specItemsBadgeUrl = linkProvider.createStaticSpecItemsBadgeUrl(impactedSpecItemsDelta.size());
			appendMarkdownImage(builder, getAltText(impactedSpecItemsDelta), specItemsBadgeUrl, linkText);
		}

		return builder.toString();
	}

	private static void appendMarkdownImage(StringBuilder builder, String altText, String linkTarget, String linkText) {
		// Emits a linked image, e.g. [![alt](imageUrl)](detailsLink), followed by three spaces
		// that separate consecutive badges on one line.
		builder.append("[![").append(altText).append("](").append(linkTarget).append(")](").append(linkText)
				.append(")   ");
	}

	private static String getAltText(FindingDelta unflaggedFindings) {
		// For example, 3 added, 1 in changed code and 2 removed findings give "3 added, 1 in
		// changed code, 2 removed".
		return String.format("%d added, %d in changed code, %d removed",
				unflaggedFindings.getNumberOfAddedFindings(), unflaggedFindings
						.getNumberOfFindingsInChangedCode(),
				unflaggedFindings.getNumberOfRemovedFindings());
	}

	private static String getAltText(ImpactedSpecItemsDelta impactedRequirementsDelta) {
		// A delta of size 4 gives "4 affected specification items".
		return impactedRequirementsDelta.size() + " affected specification items";
	}

	private static String getAltText(CounterSet<ETestGapState> testGapStates) {
		return TgaAggregationUtils.getTestGapsFormatted(testGapStates);
	}

	/** Creates the link to the details of this merge request using the given link provider. */
	public String createMergeRequestDetailsLink(MelnevoCommitLinkProvider linkProvider) {
		return linkProvider.createMergeRequestDetailsLink(mergeRequest.identifier);
	}

}
