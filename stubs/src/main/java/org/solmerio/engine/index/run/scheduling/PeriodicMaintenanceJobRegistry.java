// Stand-in for the host engine's org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry (not part of this program): only the members this program calls.
package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;

/**
 * Keeps the maintenance triggers that run periodically, each with the cron expression (minute hour day-of-month
 * month day-of-week) of its run times. The scheduler asks it which jobs are due.
 */
public class PeriodicMaintenanceJobRegistry {

	/** The single instance. */
	private static final PeriodicMaintenanceJobRegistry INSTANCE = new PeriodicMaintenanceJobRegistry();

	/** The scheduled triggers, in order of registration. */
	private final List<ScheduledJob> jobs = new ArrayList<>();

	/** Returns the single instance. */
	public static PeriodicMaintenanceJobRegistry getInstance() {
		return INSTANCE;
	}

	/** Schedules the trigger at the times of the cron expression. */
	public synchronized void addScheduledTrigger(String cronExpression,
			Class<? extends PrivilegedTriggerBase> triggerClass) {
		jobs.add(new ScheduledJob(new CronExpression(cronExpression), triggerClass));
	}

	/** Removes the first scheduled job of the trigger class, if any. */
	public synchronized void removeFirstScheduledTriggerByClass(Class<? extends PrivilegedTriggerBase> triggerClass) {
		for (int i = 0; i < jobs.size(); i++) {
			if (jobs.get(i).getTriggerClass().equals(triggerClass)) {
				jobs.remove(i);
				return;
			}
		}
	}

	/** Returns all scheduled jobs. */
	public synchronized List<ScheduledJob> getScheduledJobs() {
		return new ArrayList<>(jobs);
	}

	/** Returns the jobs that are due between now and the given time (milliseconds since the epoch). */
	public synchronized List<ScheduledJob> getScheduledJobs(long untilTimestamp) {
		List<ScheduledJob> result = new ArrayList<>();
		long now = System.currentTimeMillis();
		for (ScheduledJob job : jobs) {
			if (job.getCronExpression().nextTimeAfter(now) <= untilTimestamp) {
				result.add(job);
			}
		}
		return result;
	}

	/** A trigger with the cron expression of its run times. */
	public static class ScheduledJob {

		/** The run times. */
		private final CronExpression cronExpression;

		/** The trigger to run. */
		private final Class<? extends PrivilegedTriggerBase> triggerClass;

		private ScheduledJob(CronExpression cronExpression, Class<? extends PrivilegedTriggerBase> triggerClass) {
			this.cronExpression = cronExpression;
			this.triggerClass = triggerClass;
		}

		/** Returns the run times. */
		public CronExpression getCronExpression() {
			return cronExpression;
		}

		/** Returns the trigger to run. */
		public Class<? extends PrivilegedTriggerBase> getTriggerClass() {
			return triggerClass;
		}

		/** Returns the qualified name of the trigger class. */
		public String getTriggerName() {
			return triggerClass.getName();
		}
	}
}
