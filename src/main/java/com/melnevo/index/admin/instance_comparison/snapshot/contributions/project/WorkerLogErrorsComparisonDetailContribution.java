/*
 * Groups worker log errors by trigger name and keeps, for each one, only the analyzed commit and
 * the time of the entry. Later, for one trigger, it turns these entries into comparison values
 * keyed by commit. Entries are filled through add, or are restored from JSON through the creator.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Stores all worker log errors that occurred for a run in a project. */
@JsonTypeName("worker")
/* package */ class WorkerLogErrorsComparisonDetailContribution implements ILogErrorsComparisonDetailContribution {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final long serialVersionUID = 1L;

	private static final String LOG_ENTRIES_FOR_TRIGGER_PROPERTY = "logEntriesForTrigger";

	/** Log entries grouped by the name of their analysis trigger. */
	@JsonProperty(LOG_ENTRIES_FOR_TRIGGER_PROPERTY)
	private final @NonNull Map<String, Set<LogEntry>> logErrorEntriesForTriggerName;

	/**
	 * Used when reading JSON: the map is asserted to be non-null and is kept as passed, without a
	 * copy.
	 */
	@JsonCreator
	/* package */ WorkerLogErrorsComparisonDetailContribution(
			@JsonProperty(LOG_ENTRIES_FOR_TRIGGER_PROPERTY) @NonNull Map<String, Set<LogEntry>> logErrorEntriesForTriggerName) {
		CCSMAssert.isNotNull(logErrorEntriesForTriggerName,
				() -> String.format("Expected \"%s\" to be not null", LOG_ENTRIES_FOR_TRIGGER_PROPERTY));
		this.logErrorEntriesForTriggerName = logErrorEntriesForTriggerName;
	}

	/**
	 * Starts with an empty, mutable map that add fills.
	 */
	public WorkerLogErrorsComparisonDetailContribution() {
		this.logErrorEntriesForTriggerName = new HashMap<>();
	}

	/**
	 * A set is created the first time a trigger name is seen; entries with the same commit and
	 * timestamp are stored once, because LogEntry compares by value.
	 */
	public void add(ShortWorkerLog logEntry) {
		logErrorEntriesForTriggerName.computeIfAbsent(logEntry.getTriggerName(), ignored -> new HashSet<>())
				.add(new LogEntry(logEntry));
	}

	@Override
	public @NonNull Map<String, DetailedInstanceComparisonValue> getDetailedValues(String triggerName) {
		// An unknown trigger name yields an empty map.
		Map<String, DetailedInstanceComparisonValue> result = new HashMap<>();

		for (LogEntry logEntry : logErrorEntriesForTriggerName.getOrDefault(triggerName, Collections.emptySet())) {
			// The key is the text form of the commit, so a null commit gives the key "null", and
			// entries that share a commit but differ in timestamp share a key.
			String key = String.valueOf(logEntry.getAnalyzedCommit());
			DetailedInstanceComparisonValue value = DetailedInstanceComparisonValue.ofWorkerLogError(
					new DetailedInstanceComparisonValue.WorkerLogId(triggerName, logEntry.getAnalyzedCommit(),
							logEntry.getEntryTimestamp()));

			// On a key clash the first value stays and the later one is only logged; since set
			// order is not fixed, which entry is kept can vary.
			DetailedInstanceComparisonValue currentValueForSameKey = result.putIfAbsent(key, value);
			if (currentValueForSameKey != null) {
				LOGGER.warn(
						"Calculated duplicate comparison key \"{}\" for different worker log errors \"{}\" and \"{}\"", key,
						value, currentValueForSameKey);
			}
		}

		return result;
	}

	/**
	 * A value object holding commit and timestamp, with equality and hash over both fields, so the
	 * sets in the map drop repeated entries.
	 */
	private static class LogEntry implements Serializable {

		private static final long serialVersionUID = 1L;

		private static final String COMMIT_PROPERTY = "commit";
		private static final String TIMESTAMP_PROPERTY = "timestamp";

		@JsonProperty(COMMIT_PROPERTY)
		private final CommitDescriptor analyzedCommit;

		@JsonProperty(TIMESTAMP_PROPERTY)
		private final long entryTimestamp;

		public LogEntry(ShortWorkerLog logEntry) {
			// A missing analyzed commit stays null rather than causing an error, and it later
			// shows up as the "null" key.
			this.analyzedCommit = Optional.ofNullable(logEntry.getAnalyzedCommit()).map(CommitDescriptor::new)
					.orElse(null);
			this.entryTimestamp = logEntry.getTimestamp();
		}

		/**
		 * Rebuilds an entry from its two JSON properties without further checks.
		 */
		@JsonCreator
		/* package */ LogEntry(@JsonProperty(COMMIT_PROPERTY) CommitDescriptor analyzedCommit,
				@JsonProperty(TIMESTAMP_PROPERTY) long entryTimestamp) {
			this.analyzedCommit = analyzedCommit;
			this.entryTimestamp = entryTimestamp;
		}

		public CommitDescriptor getAnalyzedCommit() {
			return analyzedCommit;
		}

		public long getEntryTimestamp() {
			return entryTimestamp;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			LogEntry logEntry = (LogEntry) o;
			return entryTimestamp == logEntry.entryTimestamp && Objects.equals(analyzedCommit, logEntry.analyzedCommit);
		}

		@Override
		public int hashCode() {
			return Objects.hash(analyzedCommit, entryTimestamp);
		}
	}
}
