// Stand-in for the host engine's org.solmerio.engine.index.core.JobDescriptor (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core;

import java.io.Serializable;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;

/** Describes a job for the scheduler: which trigger runs for which project at which commit, and why. */
public class JobDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The project, {@code null} for jobs of the whole instance. */
	private final InternalProjectId internalProjectId;

	/** The primary public id of the project, {@code null} for jobs of the whole instance. */
	private final PublicProjectId primaryPublicId;

	/** The trigger to run. */
	private final Class<? extends PrivilegedTriggerBase> triggerClass;

	/** The commit at which the trigger runs. */
	private final CommitDescriptor schedulingCommit;

	/** The parameter of the trigger, or {@code null}. */
	private final String parameter;

	/** Why the job was scheduled. */
	private final String reason;

	/** Creates the descriptor. */
	public JobDescriptor(InternalProjectId internalProjectId, PublicProjectId primaryPublicId,
			Class<? extends PrivilegedTriggerBase> triggerClass, CommitDescriptor schedulingCommit, String parameter,
			String reason) {
		this.internalProjectId = internalProjectId;
		this.primaryPublicId = primaryPublicId;
		this.triggerClass = triggerClass;
		this.schedulingCommit = schedulingCommit;
		this.parameter = parameter;
		this.reason = reason;
	}

	/** Creates the descriptor of a job without parameter. */
	public JobDescriptor(InternalProjectId internalProjectId, PublicProjectId primaryPublicId,
			Class<? extends PrivilegedTriggerBase> triggerClass, CommitDescriptor schedulingCommit, String reason) {
		this(internalProjectId, primaryPublicId, triggerClass, schedulingCommit, null, reason);
	}

	/** Creates the descriptor of a job without parameter for the project with the given internal id. */
	public JobDescriptor(String internalProjectId, Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, String reason) {
		this(new InternalProjectId(internalProjectId), null, triggerClass, schedulingCommit, null, reason);
	}

	/** Returns the project. */
	public InternalProjectId getInternalProjectId() {
		return internalProjectId;
	}

	/** Returns the primary public id of the project. */
	public PublicProjectId getPrimaryPublicId() {
		return primaryPublicId;
	}

	/** Returns the trigger to run. */
	public Class<? extends PrivilegedTriggerBase> getTriggerClass() {
		return triggerClass;
	}

	/** Returns the commit at which the trigger runs. */
	public CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	/** Returns the parameter of the trigger, or {@code null}. */
	public String getParameter() {
		return parameter;
	}

	/** Returns why the job was scheduled. */
	public String getReason() {
		return reason;
	}

	@Override
	public String toString() {
		return triggerClass.getSimpleName() + " for " + primaryPublicId + " at " + schedulingCommit + ": " + reason;
	}
}
