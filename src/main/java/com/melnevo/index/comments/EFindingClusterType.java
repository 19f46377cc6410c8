package com.melnevo.index.comments;

/** The kinds of {@link FindingCluster}s, each with the kind of review comment it is reported in. */
public enum EFindingClusterType {

	/** A single finding, reported in its own comment. */
	SINGLE_FINDING {
		@Override
		public ICommentProviderFactory createCommentProviderFactory() {
			// Only the first matched finding is used. Related findings are dropped, and an empty
			// matched list throws.
			return (findings, parameters) -> new SingleFindingCommentProvider(findings.getMatchedFindings().get(0),
					parameters.commentedCommit, parameters.linkProvider);
		}
	},

	/** Findings of the same type in the same file, reported in one comment that lists them. */
	IDENTICAL_FINDING_TYPE {
		@Override
		public ICommentProviderFactory createCommentProviderFactory() {
			// Gets all findings of the cluster, matched and related, so the comment can list them.
			return (findings, parameters) -> new IdenticalFindingTypeCommentProvider(findings,
					parameters.commentedCommit, parameters.linkProvider);
		}
	},

	/** Structure findings of the same method, reported in one comment that lists them. */
	METHOD_STRUCTURE_FINDINGS {
		@Override
		public ICommentProviderFactory createCommentProviderFactory() {
			return (findings, parameters) -> new MethodStructureFindingsCommentProvider(findings,
					parameters.commentedCommit, parameters.linkProvider);
		}
	};

	/** Returns the factory for the review comments of clusters of this type. */
	public abstract ICommentProviderFactory createCommentProviderFactory();
}
