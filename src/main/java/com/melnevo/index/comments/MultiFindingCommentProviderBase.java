package com.melnevo.index.comments;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * Base class of comments for several findings of one cluster. The comment is placed at, and assessed like, the first
 * finding asked for; it counts as new if any of the findings was added in the commented commit.
 */
public abstract class MultiFindingCommentProviderBase extends SingleFindingCommentProvider {

	/** The findings of the comment. */
	protected final FindingsForReviewComment findingsForReviewComment;

	/** The commit the comment is made for. */
	private final CommitDescriptor commentedCommit;

	/** Constructor. */
	protected MultiFindingCommentProviderBase(FindingsForReviewComment findingsForReviewComment,
			CommitDescriptor commentedCommit, MelnevoCommitLinkProvider linkProvider) {
		// The first matched finding gives the location and assessment; an empty matched list
		// throws here.
		super(findingsForReviewComment.getMatchedFindings().get(0), commentedCommit, linkProvider);
		this.findingsForReviewComment = findingsForReviewComment;
		this.commentedCommit = commentedCommit;
	}

	@Override
	protected boolean isNewFinding() {
		// Related findings count too: one new finding anywhere in the cluster makes the whole
		// comment new.
		for (TrackedFinding clusterFinding : findingsForReviewComment.getAllFindings()) {
			if (FindingUtils.findingWasAddedInCommit(clusterFinding, commentedCommit)) {
				return true;
			}
		}
		return false;
	}

	/** The comment links to the details of the commit, where all its findings are listed. */
	@Override
	public String getMelnevoCommitDetailUrl() {
		// Links to the commit instead of a single finding, since the comment stands for several.
		return linkProvider.createCommitDetailsLink();
	}
}
