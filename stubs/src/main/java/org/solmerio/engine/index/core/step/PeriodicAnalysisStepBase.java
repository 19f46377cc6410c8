// Stand-in for the host engine's org.solmerio.engine.index.core.step.PeriodicAnalysisStepBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.step;

/** Base class of analysis steps that are scheduled periodically (not by commits). */
public abstract class PeriodicAnalysisStepBase extends AnalysisStepBase {

	/** The commit the last run resulted in, or {@code null}. */
	private org.solmerio.engine.index.shared.CommitDescriptor commitResult;

	/** Runs the step and returns the commit it results in (which may carry scheduling hints). */
	protected abstract org.solmerio.engine.index.shared.CommitDescriptor executeAndReturnCommitResult() throws Exception;

	@Override
	public void execute() throws Exception {
		commitResult = executeAndReturnCommitResult();
	}

	/** Returns the commit the last run resulted in, or {@code null}. */
	public org.solmerio.engine.index.shared.CommitDescriptor getCommitResult() {
		return commitResult;
	}
}
