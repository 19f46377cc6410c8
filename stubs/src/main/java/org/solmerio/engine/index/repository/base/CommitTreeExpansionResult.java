// Stand-in for the host engine's org.solmerio.engine.index.repository.base.CommitTreeExpansionResult (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.base;

/** What an expansion of a commit tree did: whether the tree is complete now and whether any work was done. */
public class CommitTreeExpansionResult {

	/** Whether the tree holds all commits of the repository now (otherwise another expansion follows). */
	private boolean fullyExpanded;

	/** Whether the expansion did any work (e.g. added commits). */
	private boolean performedActualWork;

	/** Starts a result. */
	public static Builder builder() {
		return new Builder();
	}

	/** Returns whether the tree holds all commits of the repository now. */
	public boolean isFullyExpanded() {
		return fullyExpanded;
	}

	/** Returns whether the expansion did any work. */
	public boolean hasPerformedActualWork() {
		return performedActualWork;
	}

	/** Builds a result. */
	public static class Builder {

		/** The result being built. */
		private final CommitTreeExpansionResult result = new CommitTreeExpansionResult();

		/** Sets whether the tree holds all commits of the repository now. */
		public Builder withFullyExpanded(boolean fullyExpanded) {
			result.fullyExpanded = fullyExpanded;
			return this;
		}

		/** Sets whether the expansion did any work. */
		public Builder withPerformedActualWork(boolean performedActualWork) {
			result.performedActualWork = performedActualWork;
			return this;
		}

		/** Returns the result. */
		public CommitTreeExpansionResult build() {
			return result;
		}
	}
}
