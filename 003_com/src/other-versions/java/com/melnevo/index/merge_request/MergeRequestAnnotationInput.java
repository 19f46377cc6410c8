package com.melnevo.index.merge_request;

import com.melnevo.commons.links.MelnevoProjectLinkProvider;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedRequirementsDelta;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Contains all data on which a merge request annotation decision is based on. */
public class MergeRequestAnnotationInput {

	/** The findings delta containing all added, removed, and modified findings. */
	public final FindingDelta findingsDelta;

	/**
	 * The findings delta containing all added, removed, and modified findings. Excludes findings that are specified on
	 * the exclude list.
	 */
	private final FindingDelta relevantFindingsDelta;

	/** True if yellow findings should be excluded from voting. */
	private final boolean ignoreYellowFindingsForVotes;

	/** True if yellow findings should be excluded from line comments. */
	private final boolean ignoreYellowFindingsForComments;

	/** The commit of the source branch. */
	public final CommitDescriptor sourceCommit;

	/** The commit of the target branch. */
	public final CommitDescriptor targetCommit;

	/**
	 * The merge base of the source and target branch. Can be used as a starting or endpoint when determining changes in
	 * a git merge request.
	 */
	public final MergeBaseInfo mergeBase;

	/** The merge request to annotate */
	public final MergeRequest mergeRequest;

	/** Contains the impacted requirements delta if the requirements analysis is enabled */
	public final ImpactedRequirementsDelta impactedRequirementsDelta;

	/**
	 * Both deltas are kept. findingsDelta holds everything and is what gets persisted, while
	 * relevantFindingsDelta has excluded findings removed and drives votes, comments and badges.
	 */
	public MergeRequestAnnotationInput(FindingDelta findingsDelta, FindingDelta relevantFindingsDelta,
			boolean ignoreYellowFindingsForVotes, boolean ignoreYellowFindingsForComments,
			CommitDescriptor sourceCommit, CommitDescriptor targetCommit, MergeBaseInfo mergeBase,
			MergeRequest mergeRequest, ImpactedRequirementsDelta impactedRequirementsDelta) {
		this.findingsDelta = findingsDelta;
		this.relevantFindingsDelta = relevantFindingsDelta;
		this.ignoreYellowFindingsForVotes = ignoreYellowFindingsForVotes;
		this.ignoreYellowFindingsForComments = ignoreYellowFindingsForComments;
		this.sourceCommit = sourceCommit;
		this.targetCommit = targetCommit;
		this.mergeBase = mergeBase;
		this.mergeRequest = mergeRequest;
		this.impactedRequirementsDelta = impactedRequirementsDelta;
	}

	/** Returns the findings that should be included in the voting. */
	public List<TrackedFinding> getAddedFindingsForVoting() {
		return getRelevantAddedFindings(ignoreYellowFindingsForVotes);
	}

	/** Returns the findings that should be included in commenting. */
	public List<TrackedFinding> getAddedFindingsForLineComments() {
		return getRelevantAddedFindings(ignoreYellowFindingsForComments);
	}

	/**
	 * Returns all added findings from the delta that are not excluded from the finding list.
	 *
	 * @param ignoreYellowFindings if yellow findings from the delta should be ignored
	 */
	private List<TrackedFinding> getRelevantAddedFindings(boolean ignoreYellowFindings) {
		// Draws on the delta with excluded findings removed, so excluded findings never reach
		// votes or line comments.
		List<TrackedFinding> relevantAddedFindings = relevantFindingsDelta.getAddedFindings();
		// Ignoring yellow keeps only RED findings, so any other assessment is dropped too, not
		// just YELLOW.
		if (ignoreYellowFindings) {
			return CollectionUtils.filter(relevantAddedFindings,
					finding -> finding.getAssessment() == ETrafficLightColor.RED);
		}
		return relevantAddedFindings;
	}

	/**
	 * Creates an MD snippet with a badge showing the number of new, in changed code and removed findings, as well as a
	 * link to Melnevo for more details.
	 */
	public String buildMergeRequestFindingsBadgeAsMarkdown(MelnevoProjectLinkProvider linkProvider) {
		// Builds a linked image: [label ![alt](badge url)](details link). Clicking the badge opens
		// the merge request details page.
		return "[Melnevo findings: ![" +
				getAltText(relevantFindingsDelta) +
				"](" +
				linkProvider.createStaticFindingsBadgeUrl(relevantFindingsDelta.getNumberOfAddedFindings(),
						relevantFindingsDelta.getNumberOfFindingsInChangedCode(),
						relevantFindingsDelta.getNumberOfRemovedFindings()) +
				")]" +
				"(" +
				createMergeRequestDetailsLink(linkProvider) +
				")";
	}

	/**
	 * Creates a link to the Melnevo page showing detailed information about the findings introduced by this merge
	 * request.
	 */
	public String createMergeRequestDetailsLink(MelnevoProjectLinkProvider linkProvider) {
		return linkProvider.createMergeRequestDetailsLink(mergeRequest.identifier);
	}

	/** Get the Melnevo findings badge alt text. */
	private static String getAltText(FindingDelta unflaggedFindings) {
		// Example: 3 added, 1 in changed code, 0 removed gives "3 added, 1 in changed code, 0
		// removed".
		return String.format(
				"%d added, %d " +
						"in changed " +
						"code, %d removed",
				unflaggedFindings.getNumberOfAddedFindings(),
				unflaggedFindings.getNumberOfFindingsInChangedCode(),
				unflaggedFindings.getNumberOfRemovedFindings());
	}

}
