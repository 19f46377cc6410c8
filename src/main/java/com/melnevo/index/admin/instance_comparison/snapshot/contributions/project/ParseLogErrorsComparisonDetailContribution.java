/*
 * Keeps, per uniform path, the set of parse log errors as (commit, line number) pairs, and is
 * registered as the "parse" subtype of the log error detail type. add copies each ParseLogEntry
 * into a LogEntry under its path. getDetailedValues turns one path's entries into a map keyed by
 * "commit|line", and each value identifies the error by path, line and commit. The JSON
 * constructor rebuilds the map and rejects null.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;
import com.melnevo.index.parse_log.ParseLogEntry;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * This name is written into "contributionName" and selects this class when reading.
 */
@JsonTypeName("parse")
class ParseLogErrorsComparisonDetailContribution implements ILogErrorsComparisonDetailContribution {

	private static final long serialVersionUID = 1L;

	private static final String LOG_ENTRIES_FOR_UNIFORM_PATH_PROPERTY = "entriesForUniformPath";

	@JsonProperty(LOG_ENTRIES_FOR_UNIFORM_PATH_PROPERTY)
	private final @NonNull Map<String, Set<LogEntry>> logErrorEntriesForUniformPath;

	@JsonCreator
	ParseLogErrorsComparisonDetailContribution(
			@JsonProperty(LOG_ENTRIES_FOR_UNIFORM_PATH_PROPERTY) @NonNull Map<String, Set<LogEntry>> logErrorEntriesForUniformPath) {
		// A null map is rejected so that add and the lookups can rely on it.
		CCSMAssert.isNotNull(logErrorEntriesForUniformPath,
				() -> String.format("Expected \"%s\" to be not null", LOG_ENTRIES_FOR_UNIFORM_PATH_PROPERTY));
		this.logErrorEntriesForUniformPath = logErrorEntriesForUniformPath;
	}

	/**
	 * Starts empty for filling through add.
	 */
	public ParseLogErrorsComparisonDetailContribution() {
		logErrorEntriesForUniformPath = new HashMap<>();
	}

	public void add(ParseLogEntry logEntry) {
		// The set keeps one copy per distinct commit and line, so the same error logged twice for
		// a path is stored once.
		logErrorEntriesForUniformPath
				.computeIfAbsent(logEntry.getUniformPath(), ignored -> new HashSet<>())
				.add(new LogEntry(logEntry));
	}

	@Override
	public @NonNull Map<String, DetailedInstanceComparisonValue> getDetailedValues(String uniformPath) {
		Function<LogEntry, String> keyMapper = logEntry -> logEntry.getCommit().toString() + "|"
				+ logEntry.getLineNumber();
		Function<LogEntry, DetailedInstanceComparisonValue> valueMapper = logEntry -> DetailedInstanceComparisonValue
				.ofParserLogError(new DetailedInstanceComparisonValue.ParserLogId(uniformPath, logEntry.getLineNumber(),
						logEntry.getCommit()));

		// An unknown path yields an empty map. Collectors.toMap throws IllegalStateException on
		// duplicate keys, so keys must be unique within a path; equal entries are already merged
		// by the set.
		return logErrorEntriesForUniformPath
				.getOrDefault(uniformPath, Collections.emptySet())
				.stream()
				.collect(Collectors.toMap(keyMapper, valueMapper));
	}

	/**
	 * Slim serializable copy of a parse log entry that keeps only what the comparison keys and
	 * values need.
	 */
	private static class LogEntry implements Serializable {

		private static final long serialVersionUID = 1L;

		private static final String COMMIT_PROPERTY = "commit";

		@JsonProperty(COMMIT_PROPERTY)
		private final CommitDescriptor commit;

		private static final String LINE_NUMBER_PROPERTY = "lineNumber";

		@JsonProperty(LINE_NUMBER_PROPERTY)
		private final int lineNumber;

		public LogEntry(ParseLogEntry logEntry) {
			// Stores its own CommitDescriptor built from the entry's commit, instead of keeping
			// the entry's commit object.
			this.commit = new CommitDescriptor(logEntry.getCommit());
			this.lineNumber = logEntry.getLineNumber();
		}

		@JsonCreator
		LogEntry(@JsonProperty(COMMIT_PROPERTY) CommitDescriptor commit,
				@JsonProperty(LINE_NUMBER_PROPERTY) int lineNumber) {
			this.commit = commit;
			this.lineNumber = lineNumber;
		}

		public CommitDescriptor getCommit() {
			return commit;
		}

		public int getLineNumber() {
			return lineNumber;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			LogEntry logEntry = (LogEntry) o;
			// Equality by line and commit is what lets the per-path set drop repeated entries.
			return lineNumber == logEntry.lineNumber && Objects.equals(commit, logEntry.commit);
		}

		@Override
		public int hashCode() {
			return Objects.hash(commit, lineNumber);
		}
	}
}
