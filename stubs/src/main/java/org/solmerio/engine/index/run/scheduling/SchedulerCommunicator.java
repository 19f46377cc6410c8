// Stand-in for the host engine's org.solmerio.engine.index.run.scheduling.SchedulerCommunicator (not part of this program): only the members this program calls.
package org.solmerio.engine.index.run.scheduling;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.distribution.IMessageBroker;

/**
 * Sends requests to the scheduler through the message broker: on topic {@value #COMMAND_TOPIC} a {@link Command}, on
 * topic {@value #JOB_TOPIC} a {@link JobDescriptor} and on topic {@value #TRIGGER_TOPIC} an {@link ExternalTrigger}.
 */
public class SchedulerCommunicator {

	/** The topic of scheduler commands. */
	public static final String COMMAND_TOPIC = "scheduler.command";

	/** The topic of jobs to schedule. */
	public static final String JOB_TOPIC = "scheduler.job";

	/** The topic of project triggers to start. */
	public static final String TRIGGER_TOPIC = "scheduler.trigger";

	/** Sends the command with its (optional) parameter. */
	public static void sendSchedulerCommand(IMessageBroker messageBroker, ESchedulerCommand command, String parameter) {
		messageBroker.publish(COMMAND_TOPIC, new Command(command, parameter));
	}

	/** Schedules the job. */
	public static void scheduleExternalJob(IndexLayer indexLayer, JobDescriptor job) {
		indexLayer.getMessageBroker().publish(JOB_TOPIC, job);
	}

	/** Schedules the maintenance trigger (a job without project). */
	public static void scheduleMaintenanceTrigger(Class<? extends PrivilegedTriggerBase> triggerClass, String reason,
			IndexLayer indexLayer) {
		scheduleExternalJob(indexLayer, new JobDescriptor(null, null, triggerClass, null, reason));
	}

	/** Starts the trigger (of the project's triggers, by name) that is only started on request. */
	public static void scheduleExternallyStartedTrigger(IndexLayer indexLayer, IProjectId project, String triggerName) {
		indexLayer.getMessageBroker().publish(TRIGGER_TOPIC, new ExternalTrigger(project.asText(), triggerName));
	}

	/** Starts the trigger (of the project's triggers, by name) that is only started on request. */
	public static void scheduleExternallyStartedTrigger(IndexLayer indexLayer, String project, String triggerName) {
		indexLayer.getMessageBroker().publish(TRIGGER_TOPIC, new ExternalTrigger(project, triggerName));
	}

	/** A command for the scheduler. */
	public static class Command {

		/** The command. */
		private final ESchedulerCommand command;

		/** The parameter, or {@code null}. */
		private final String parameter;

		private Command(ESchedulerCommand command, String parameter) {
			this.command = command;
			this.parameter = parameter;
		}

		/** Returns the command. */
		public ESchedulerCommand getCommand() {
			return command;
		}

		/** Returns the parameter, or {@code null}. */
		public String getParameter() {
			return parameter;
		}
	}

	/** A request to start a project's trigger. */
	public static class ExternalTrigger {

		/** The project (an id as text). */
		private final String project;

		/** The name of the trigger. */
		private final String triggerName;

		private ExternalTrigger(String project, String triggerName) {
			this.project = project;
			this.triggerName = triggerName;
		}

		/** Returns the project (an id as text). */
		public String getProject() {
			return project;
		}

		/** Returns the name of the trigger. */
		public String getTriggerName() {
			return triggerName;
		}
	}
}
