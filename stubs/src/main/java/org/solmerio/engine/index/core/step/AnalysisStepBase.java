// Stand-in for the host engine's org.solmerio.engine.index.core.step.AnalysisStepBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.step;

/**
 * Base class of the analysis steps. The engine fills the annotated fields (indexes, deltas, parameters) of a step and
 * then calls {@link #execute()}.
 */
public abstract class AnalysisStepBase {

	/** The commit the step runs for; set by the engine before {@link #execute()}. */
	private org.solmerio.engine.index.shared.CommitDescriptor schedulingCommit;

	/** Sets the commit the step runs for; called by the engine before {@link #execute()}. */
	public void setSchedulingCommit(org.solmerio.engine.index.shared.CommitDescriptor schedulingCommit) {
		this.schedulingCommit = schedulingCommit;
	}

	/** Returns the commit the step runs for. */
	protected org.solmerio.engine.index.shared.CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	/** The project the step runs in; set by the engine before {@link #execute()}. */
	private org.solmerio.engine.index.shared.InternalProjectId projectId;

	/** Sets the project the step runs in; called by the engine before {@link #execute()}. */
	public void setProjectId(org.solmerio.engine.index.shared.InternalProjectId projectId) {
		this.projectId = projectId;
	}

	/** Returns the project the step runs in. */
	protected org.solmerio.engine.index.shared.InternalProjectId getProjectId() {
		return projectId;
	}

	/** Returns the monitor that measures this step. */
	protected IProfilingMonitor getProfilingMonitor() {
		return IProfilingMonitor.EMPTY;
	}

	/** The factory for the temporary files of the step. */
	private final org.solmerio.engine.index.util.TempFileFactory tempFileFactory = new org.solmerio.engine.index.util.TempFileFactory();

	/** Returns the factory for the temporary files of the step. */
	protected org.solmerio.engine.index.util.TempFileFactory getTempFileFactory() {
		return tempFileFactory;
	}

	/** Returns a fresh path for a temporary file or directory (see {@link org.solmerio.engine.index.util.TempFileFactory}). */
	protected org.solmerio.lib.commons.filesystem.CanonicalFile getTempFile(String prefix, String suffix) {
		return tempFileFactory.getTempFile(prefix, suffix);
	}

	/** Performs the step. */
	public abstract void execute() throws Exception;
}
