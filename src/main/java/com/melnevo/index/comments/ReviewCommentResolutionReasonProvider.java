package com.melnevo.index.comments;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A helper class for generating the text for the [Reason] fields of IReviewComment's.
 */

public class ReviewCommentResolutionReasonProvider {

	private final ReviewCommentResolutionReasonParameters parameters;

	public ReviewCommentResolutionReasonProvider(ReviewCommentResolutionReasonParameters parameters) {
		this.parameters = parameters;
	}

	/**
	 * Return the reason a finding was removed from the report as text for the
	 * review comment and replacement comments. (No markdown).
	 */
	public String getText(String mainFindingId) throws StorageException {
		return getText(mainFindingId, parameters, false);
	}

	/**
	 * Return the reason a finding was removed from the report as markdown for the
	 * review comment and replacement comments. Adds Markup for links in Melnevo.
	 */
	public String getMarkdownText(String mainFindingId) throws StorageException {
		return getText(mainFindingId, parameters, true);
	}

	private static String getText(String mainFindingId,
			ReviewCommentResolutionReasonParameters parameters, boolean includeLinks) throws StorageException {
		// A missing finding is expected for findings removed by code changes and for replacement
		// comments without a base finding.
		TrackedFinding finding = parameters.trackedFindingsByIdIndex.getValue(mainFindingId);
		if (finding == null) {
			// We can have the case that a reason is needed but no finding can be found in
			// Melnevo e.g.:
			// * findings that were removed due to a code change
			// * replacement comments where no base finding is known on the reason
			// In these cases we should communicate the RESOLVED status but without a
			// reason.
			return "The finding was resolved by an update to the code.";
		}

		// A death commit takes precedence over a blacklist entry, so a finding that was both
		// removed and flagged reports the commit.
		CommitDescriptor deathCommit = finding.getDeathCommit();
		if (deathCommit != null) {
			// Case 1: The finding was removed by a commit in Melnevo
			return createResolvedByCommitText(parameters, deathCommit, includeLinks);
		}

		FindingBlacklistInfo findingBlacklistInfo = parameters.findingBlacklistIndex
				.getValue(mainFindingId);
		if (findingBlacklistInfo != null) {
			// Case 2: The finding was removed by a blacklist entry toleration / false
			// positive
			return createResolvedByBlacklistingText(findingBlacklistInfo);
		}

		// Case 3: The finding is the base finding of a replacement comment.
		// The Finding will be live in Melnevo.
		return "This finding was aggregated with other similar findings into a new comment.";
	}

	private static String createResolvedByCommitText(
			ReviewCommentResolutionReasonParameters parameters,
			CommitDescriptor deathCommit,
			boolean includeLinks
	) throws StorageException {
		// link to Melnevo
		MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(parameters.baseUrl,
				parameters.publicProjectId, deathCommit);

		RepositoryLogEntry logEntry = parameters.logIndex
				.getEntry(deathCommit);

		StringBuilder sb = new StringBuilder();
		sb.append("Resolved in commit ");
		// The repository revision is shown rather than the Melnevo commit, so readers can find
		// it in their version control.
		sb.append(logEntry.getRevision());
		// Plain-text output carries no link at all.
		if (includeLinks) {
			sb.append(" [(view in Melnevo)](").append(linkProvider.createCommitDetailsLink()).append(")");
		}
		return sb.toString();
	}

	private static String createResolvedByBlacklistingText(
			FindingBlacklistInfo findingBlacklistInfo) {
		StringBuilder sb = new StringBuilder();
		sb.append("Flagged as ");
		// Any blacklist type other than toleration is reported as a false positive.
		if (findingBlacklistInfo.getType() == EFindingBlacklistType.TOLERATION) {
			sb.append("tolerated ");
		} else {
			sb.append("false positive ");
		}
		sb.append("by ").append(findingBlacklistInfo.getUser());

		// A null or empty rationale omits the colon, giving e.g. "Flagged as tolerated by alice".
		if (!StringUtils.isEmpty(findingBlacklistInfo.getRationale())) {
			sb.append(": ").append(findingBlacklistInfo.getRationale());
		}
		return sb.toString();
	}
}
