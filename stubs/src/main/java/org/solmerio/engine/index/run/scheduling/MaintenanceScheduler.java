// Stand-in for the host engine's scheduler (not part of this program): it runs the periodic maintenance jobs.
package org.solmerio.engine.index.run.scheduling;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.ScheduleOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Runs the jobs of the {@link PeriodicMaintenanceJobRegistry} at their cron times: at the start of each minute it
 * runs, one after the other, the registered triggers whose cron expression matches that minute, then the triggers of
 * the stored server options whose schedule matches it. Each run creates the trigger, hands it its environment and
 * executes it; a failing trigger is logged and runs again at its next time.
 */
public class MaintenanceScheduler implements AutoCloseable {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Runs the checks of each minute. */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	/** Access to all indexes, for the triggers. */
	private final IndexLayer indexLayer;

	/** Locks shared by all jobs, for the triggers. */
	private final ILockProvider lockProvider;

	/** The configuration of the instance, for the triggers. */
	private final InstanceConfiguration instanceConfiguration;

	/** The directory for temporary files of the triggers. */
	private final File tempDirectory;

	/** Creates the scheduler; it runs nothing before {@link #start()}. */
	public MaintenanceScheduler(IndexLayer indexLayer, ILockProvider lockProvider,
			InstanceConfiguration instanceConfiguration) throws IOException {
		this.indexLayer = indexLayer;
		this.lockProvider = lockProvider;
		this.instanceConfiguration = instanceConfiguration;
		this.tempDirectory = Files.createTempDirectory("maintenance").toFile();
	}

	/** Starts running the registered jobs at their times. */
	public void start() {
		scheduleNextMinute();
	}

	/** Waits until the start of the next minute, then runs the jobs due in it. */
	private void scheduleNextMinute() {
		ZonedDateTime now = ZonedDateTime.now();
		ZonedDateTime nextMinute = now.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
		executor.schedule(() -> runJobsDueAt(nextMinute), Duration.between(now, nextMinute).toMillis(),
				TimeUnit.MILLISECONDS);
	}

	/** Runs the jobs due in the minute of the time and schedules the next minute. */
	private void runJobsDueAt(ZonedDateTime minute) {
		for (PeriodicMaintenanceJobRegistry.ScheduledJob job : PeriodicMaintenanceJobRegistry.getInstance()
				.getScheduledJobs()) {
			if (job.isDueAt(minute)) {
				run(job, null);
			}
		}
		runOptionScheduledJobsDueAt(minute);
		scheduleNextMinute();
	}

	/**
	 * Runs the triggers of the stored server options whose schedule (a field marked with {@link ScheduleOption}, a
	 * Unix cron expression; empty for none) is due in the minute, with the option's name as the job parameter.
	 */
	private void runOptionScheduledJobsDueAt(ZonedDateTime minute) {
		ServerOptionRegistry registry = ServerOptionRegistry.getInstance();
		for (Map.Entry<String, Class<? extends IOption>> option : registry.getOptionTypes().entrySet()) {
			try {
				IOption value = registry.getServerOption(option.getKey(), option.getValue(),
						indexLayer.openGlobalIndex(ServerOptionIndex.class));
				if (value == null) {
					continue;
				}
				for (Field field : option.getValue().getFields()) {
					ScheduleOption scheduleOption = field.getAnnotation(ScheduleOption.class);
					String schedule = scheduleOption == null ? null : (String) field.get(value);
					if (StringUtils.isEmpty(schedule)) {
						continue;
					}
					PeriodicMaintenanceJobRegistry.ScheduledJob job = new PeriodicMaintenanceJobRegistry.ScheduledJob(
							schedule, scheduleOption.triggerClass());
					if (job.isDueAt(minute)) {
						run(job, option.getKey());
					}
				}
			} catch (Throwable e) {
				LOGGER.error("Cannot schedule the triggers of option " + option.getKey(), e);
			}
		}
	}

	/** Creates, initializes and executes the trigger of the job, with the given job parameter. */
	private void run(PeriodicMaintenanceJobRegistry.ScheduledJob job, String parameter) {
		Class<? extends PrivilegedTriggerBase> triggerClass = job.getTriggerClass();
		LOGGER.info("Running maintenance job " + job.getTriggerName());
		try {
			PrivilegedTriggerBase trigger = triggerClass.getDeclaredConstructor().newInstance();
			trigger.init(new JobDescriptor(null, null, triggerClass, null, parameter,
					"Scheduled at " + job.getCronExpression()), indexLayer, IProfilingMonitor.EMPTY, lockProvider,
					tempDirectory, instanceConfiguration, LOGGER::info);
			trigger.execute();
		} catch (Throwable e) {
			LOGGER.error("Maintenance job " + job.getTriggerName() + " failed", e);
		}
	}

	/** Stops running jobs. */
	@Override
	public void close() {
		executor.shutdownNow();
	}
}
