package com.melnevo.index.comments;

/** Creates the review comment for the findings of one {@link FindingCluster}. */
@FunctionalInterface
public interface ICommentProviderFactory {

	/** Creates the review comment for the findings. */
	IReviewComment create(FindingsForReviewComment findingsForReviewComment,
			CommentProviderFactoryParameters parameters);
}
