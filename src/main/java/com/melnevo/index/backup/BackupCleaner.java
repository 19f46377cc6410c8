package com.melnevo.index.backup;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Deletes old automatic backups of this instance: all backups of the last days are kept, of older ones the newest of
 * each week (for the configured number of weeks) and the newest of each month (for the configured number of months).
 */
public class BackupCleaner {

	/** The retention settings. */
	private final AutoBackupOption option;

	/** The current time. */
	private final ZonedDateTime now;

	/** The time zone that defines days, weeks and months. */
	private final ZoneId zoneId;

	/** Constructor. */
	public BackupCleaner(AutoBackupOption option, ZonedDateTime now, ZoneId zoneId) {
		this.option = option;
		this.now = now;
		this.zoneId = zoneId;
	}

	/** Deletes the backups in the backup location that are no longer kept. */
	public void cleanupBackups(BackupLocationInfo backupLocationInfo, IBackupTarget target) throws IOException {
		List<BackupInfo> backups = new ArrayList<>(target.getBackupsInSameLocation(backupLocationInfo));
		// newest first, so the first backup of a week or month is the one kept
		backups.sort((first, second) -> second.compareTo(first));
		Set<String> keptWeeks = new HashSet<>();
		Set<String> keptMonths = new HashSet<>();
		List<BackupInfo> backupsToDelete = new ArrayList<>();
		for (BackupInfo backup : backups) {
			// Periods are based on the backup's last-modified time in the given zone, not on the
			// stamp in its name.
			ZonedDateTime time = Instant.ofEpochMilli(backup.getLastModified()).atZone(zoneId);
			// The ISO week-based year keeps a week that spans New Year under one key. For example,
			// the last days of December can belong to week 1 of the next year.
			String week = time.get(IsoFields.WEEK_BASED_YEAR) + "-" + time.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
			String month = time.getYear() + "-" + time.getMonthValue();
			// Order matters here. A backup kept as a daily backup does not claim its week or
			// month. A backup kept as weekly does not claim its month. Each slot goes to the
			// newest backup inside its window.
			boolean keep = time.isAfter(now.minusDays(option.daysToKeepAllBackups))
					|| (time.isAfter(now.minus(option.weeksToKeepWeeklyBackups, ChronoUnit.WEEKS)) && keptWeeks.add(week))
					|| (time.isAfter(now.minusMonths(option.monthsToKeepMonthlyBackups)) && keptMonths.add(month));
			if (!keep) {
				backupsToDelete.add(backup);
			}
		}
		target.deleteBackupsInSameLocation(backupsToDelete);
	}
}
