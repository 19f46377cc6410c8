// Stand-in for the host engine's org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry (not part of this program): only the members this program calls.
package org.solmerio.engine.index.run.scheduling;

import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;

/**
 * Keeps the maintenance triggers that run periodically, each with the Unix cron expression (minute hour day-of-month
 * month day-of-week, read by cron-utils, in the system time zone) of its run times. The scheduler asks it which jobs
 * are due.
 */
public class PeriodicMaintenanceJobRegistry {

	/** Reads Unix cron expressions and their nicknames ("@midnight", "@hourly", ...). */
	private static final CronParser CRON_PARSER = new CronParser(CronDefinitionBuilder.defineCron().withMinutes().and()
			.withHours().and().withDayOfMonth().and().withMonth().and().withDayOfWeek().withValidRange(0, 7)
			.withMondayDoWValue(1).withIntMapping(7, 0).and().withSupportedNicknameYearly()
			.withSupportedNicknameAnnually().withSupportedNicknameMonthly().withSupportedNicknameWeekly()
			.withSupportedNicknameDaily().withSupportedNicknameMidnight().withSupportedNicknameHourly().instance());

	/** The single instance. */
	private static final PeriodicMaintenanceJobRegistry INSTANCE = new PeriodicMaintenanceJobRegistry();

	/** The scheduled triggers, in order of registration. */
	private final List<ScheduledJob> jobs = new ArrayList<>();

	/** Returns the single instance. */
	public static PeriodicMaintenanceJobRegistry getInstance() {
		return INSTANCE;
	}

	/** Schedules the trigger at the times of the cron expression; fails for an invalid expression. */
	public synchronized void addScheduledTrigger(String cronExpression,
			Class<? extends PrivilegedTriggerBase> triggerClass) {
		jobs.add(new ScheduledJob(cronExpression, triggerClass));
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
		ZonedDateTime now = ZonedDateTime.now();
		ZonedDateTime until = Instant.ofEpochMilli(untilTimestamp).atZone(ZoneId.systemDefault());
		for (ScheduledJob job : jobs) {
			if (job.executionTime.nextExecution(now).filter(next -> !next.isAfter(until)).isPresent()) {
				result.add(job);
			}
		}
		return result;
	}

	/** A trigger with the cron expression of its run times. */
	public static class ScheduledJob {

		/** The cron expression of the run times. */
		private final String cronExpression;

		/** The run times. */
		private final ExecutionTime executionTime;

		/** The trigger to run. */
		private final Class<? extends PrivilegedTriggerBase> triggerClass;

		/** Creates the job of the trigger at the times of the cron expression; fails for an invalid expression. */
		ScheduledJob(String cronExpression, Class<? extends PrivilegedTriggerBase> triggerClass) {
			this.cronExpression = cronExpression;
			this.executionTime = ExecutionTime.forCron(CRON_PARSER.parse(cronExpression));
			this.triggerClass = triggerClass;
		}

		/** Returns the cron expression of the run times. */
		public String getCronExpression() {
			return cronExpression;
		}

		/** Returns whether the job runs in the minute of the time. */
		public boolean isDueAt(ZonedDateTime time) {
			return executionTime.isMatch(time.withSecond(0).withNano(0));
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
