package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Detailed values for string instance comparison. These values are not compared with each other but
 * help to understand why a value exists locally or remotely.
 */
@ExportToTypeScript
public class DetailedInstanceComparisonValue implements Serializable {


	private static final long serialVersionUID = 1L;

	/** Id of this detailed value */
	@JsonProperty(ID_PROPERTY)
	private final @NonNull String id;

	/** Human readable value of this detailed value */
	@JsonProperty(HUMAN_READABLE_PROPERTY)
	private final @NonNull String humanReadable;

	/** Type of this detailed value. */
	@JsonProperty(TYPE_PROPERTY)
	private final @NonNull EInstanceComparisonType type;

	/**
	 * Jackson uses this constructor when reading a snapshot back, so the JSON property names below
	 * must stay stable for stored snapshots to remain readable.
	 */
	@JsonCreator
	DetailedInstanceComparisonValue(@JsonProperty(ID_PROPERTY) @NonNull String id,
			@JsonProperty(HUMAN_READABLE_PROPERTY) @NonNull String humanReadable,
			@JsonProperty(TYPE_PROPERTY) @NonNull EInstanceComparisonType type) {
		// A missing property in incoming JSON arrives as null, so these checks reject incomplete
		// detailed values at construction time.
		CCSMAssert.isNotNull(id, () -> "Expected \"" + ID_PROPERTY + "\" to be not null");
		CCSMAssert.isNotNull(humanReadable, () -> "Expected \"" + HUMAN_READABLE_PROPERTY + "\" to be not null");
		CCSMAssert.isNotNull(type, () -> "Expected \"" + TYPE_PROPERTY + "\" to be not null");

		this.id = id;
		this.humanReadable = humanReadable;
		this.type = type;
	}

	private static final String ID_PROPERTY = "id";

	private static final String HUMAN_READABLE_PROPERTY = "humanReadable";

	private static final String TYPE_PROPERTY = "type";

	/** Creates a {@link DetailedInstanceComparisonValue} for instance comparison of finding lists */
	public static DetailedInstanceComparisonValue ofFinding(@NonNull String findingId, @NonNull String location,
			@Nullable EFindingBlacklistType blacklistType) {
		// The blacklist name is appended only when a blacklist type is given, for example
		// "src/A.java:12 (Tolerated)" style output; without one the location alone is shown.
		String humanReadable = location;
		if (blacklistType != null) {
			humanReadable += " (" + blacklistType.getReadableName() + ")";
		}
		return new DetailedInstanceComparisonValue(findingId, humanReadable, EInstanceComparisonType.FINDING);
	}

	/** Creates a {@link DetailedInstanceComparisonValue} for instance comparison of parse log errors */
	public static DetailedInstanceComparisonValue ofParserLogError(@NonNull ParserLogId logId) {
		// The id is the full JSON of the log id, so two errors match across instances only when
		// path, line number and commit are all equal.
		return new DetailedInstanceComparisonValue(JsonUtils.serializeToJSON(logId),
				logId.getUniformPath() + ":" + logId.getLineNumber() + "@" + logId.getCommit(),
				EInstanceComparisonType.PARSE_LOG_ERROR);
	}

	/** Creates a {@link DetailedInstanceComparisonValue} for instance comparison of worker log errors */
	public static DetailedInstanceComparisonValue ofWorkerLogError(@NonNull WorkerLogId logId) {
		// The id again is the JSON form, so it includes the timestamp even though the readable
		// text shows only trigger and commit.
		return new DetailedInstanceComparisonValue(JsonUtils.serializeToJSON(logId),
				logId.getTrigger() + ": " + logId.getAnalyzedCommit(), EInstanceComparisonType.WORKER_LOG_ERROR);
	}

	/** Creates a {@link DetailedInstanceComparisonValue} for instance comparison of maintenance log errors */
	public static DetailedInstanceComparisonValue ofMaintenanceLogError(@NonNull String triggerName,
			long logTimestamp) {
		// Maintenance log errors have no commit, so the worker log id is built with a null commit
		// and matching rests on trigger name and timestamp.
		WorkerLogId logId = new WorkerLogId(triggerName, null, logTimestamp);
		return new DetailedInstanceComparisonValue(JsonUtils.serializeToJSON(logId),
				String.valueOf(logId.getTimestamp()), EInstanceComparisonType.MAINTENANCE_LOG_ERROR);
	}

	/**
	 * Creates a {@link DetailedInstanceComparisonValue} for instance comparison of test method
	 * coverage.
	 */
	public static DetailedInstanceComparisonValue ofMethodExecution(@NonNull MethodLocation location,
			@NonNull String methodName, @NonNull CommitDescriptor commit, @NonNull ETestGapState executionState) {
		// The id holds location and commit but not the method name or execution state; the name
		// and state only appear in the readable text.
		MethodReference methodReference = new MethodReference(location, commit);
		String humanReadable = executionState.getShortDescription() + ": " + location.getUniformPath() + "#" + methodName;
		return new DetailedInstanceComparisonValue(JsonUtils.serializeToJSON(methodReference), humanReadable,
				EInstanceComparisonType.METHOD_COVERAGE);
	}

	@Override
	public String toString() {
		return "DetailedInstanceComparisonValue{id='" + id + '\'' + ", humanReadable='" + humanReadable + '\''
				+ ", type=" + type + '}';
	}

	/** Type of a detailed comparison value */
	@ExportToTypeScript
	public enum EInstanceComparisonType {

		/** The value is a finding */
		FINDING("finding"),
		/** The value is a parse log error */
		PARSE_LOG_ERROR("parse log error"),
		/** The value is a worker log error */
		WORKER_LOG_ERROR("worker log error"),
		/** The value is a maintenance log error */
		MAINTENANCE_LOG_ERROR("maintenance log error"),
		/** The value is a method coverage for test gap analysis */
		METHOD_COVERAGE("method");

		private final String humanReadable;

		EInstanceComparisonType(String humanReadable) {
			this.humanReadable = humanReadable;
		}

		/** Returns the human readable value of this type */
		public String getHumanReadable() {
			return humanReadable;
		}
	}

	/** Identifier for a parse log error */
	public static class ParserLogId {

		/** Uniform path of the file which caused this parser log */
		@JsonProperty(UNIFORM_PATH_PROPERTY)
		private final @NonNull String uniformPath;

		/** Line number of the log (for better distinction of errors in the same log) */
		@JsonProperty(LINE_NUMBER_PROPERTY)
		private final int lineNumber;

		/** Commit for which this parse log occured. */
		@JsonProperty(COMMIT_PROPERTY)
		private final @NonNull CommitDescriptor commit;

		@JsonCreator
		public ParserLogId(@JsonProperty(UNIFORM_PATH_PROPERTY) @NonNull String uniformPath,
				@JsonProperty(LINE_NUMBER_PROPERTY) int lineNumber,
				@JsonProperty(COMMIT_PROPERTY) @NonNull CommitDescriptor commit) {
			CCSMAssert.isNotNull(uniformPath, () -> String.format("Expected \"%s\" to be not null", UNIFORM_PATH_PROPERTY));
			CCSMAssert.isNotNull(commit, () -> String.format("Expected \"%s\" to be not null", COMMIT_PROPERTY));
			this.uniformPath = uniformPath;
			this.lineNumber = lineNumber;
			this.commit = commit;
		}

		/**
		 * This JSON name differs from the Java field name, so renaming the constant changes the
		 * serialized id of every parse log error.
		 */
		private static final String UNIFORM_PATH_PROPERTY = "path";

		private static final String COMMIT_PROPERTY = "commit";

		private static final String LINE_NUMBER_PROPERTY = "lineNumber";

		/** Returns the uniform path of the file which caused this parser log. */
		public @NonNull String getUniformPath() {
			return uniformPath;
		}

		/** Returns the line number of the parse log in the file. */
		public int getLineNumber() {
			return lineNumber;
		}

		/** Returns the commit for which this parse log occured. */
		public @NonNull CommitDescriptor getCommit() {
			return commit;
		}
	}

	/** Identifier for a worker log error */
	public static class WorkerLogId {

		/** The name of the worker trigger for which this error occured */
		@JsonProperty(TRIGGER_PROPERTY)
		private final @NonNull String trigger;

		/** The commit for which this log was created */
		@JsonProperty(ANALYZED_COMMIT_PROPERTY)
		private final @Nullable CommitDescriptor analyzedCommit;

		/** The timestamp of this log */
		@JsonProperty(TIMESTAMP_PROPERTY)
		private final long timestamp;

		@JsonCreator
		public WorkerLogId(@JsonProperty(TRIGGER_PROPERTY) @NonNull String trigger,
				@JsonProperty(ANALYZED_COMMIT_PROPERTY) @Nullable CommitDescriptor analyzedCommit,
				@JsonProperty(TIMESTAMP_PROPERTY) long timestamp) {
			CCSMAssert.isNotNull(trigger, () -> "Expected \"" + TRIGGER_PROPERTY + "\" to be not null");
			this.trigger = trigger;
			this.analyzedCommit = analyzedCommit;
			this.timestamp = timestamp;
		}

		private static final String TRIGGER_PROPERTY = "trigger";

		/**
		 * Serialized as "commit" rather than the field name, which keeps worker log ids consistent
		 * with the other identifier types.
		 */
		private static final String ANALYZED_COMMIT_PROPERTY = "commit";

		private static final String TIMESTAMP_PROPERTY = "timestamp";

		/** Returns the name of the worker trigger for which this log occured. */
		public @NonNull String getTrigger() {
			return trigger;
		}

		/**
		 * Returns the commit for which this log occured. May be null in case no commit is associated
		 * to this log.
		 */
		public @Nullable CommitDescriptor getAnalyzedCommit() {
			return analyzedCommit;
		}

		/** Returns the timestamp of this log. */
		public long getTimestamp() {
			return timestamp;
		}
	}

	/**
	 * Reference to a testable method. Contains the method location and the commit for which the
	 * method was used.
	 */
	public static class MethodReference {
		@JsonProperty(METHOD_LOCATION_PROPERTY)
		private final @NonNull MethodLocation methodLocation;
		@JsonProperty(COMMIT_PROPERTY)
		private final @NonNull CommitDescriptor commit;

		@JsonCreator
		public MethodReference(@JsonProperty(METHOD_LOCATION_PROPERTY) @NonNull MethodLocation methodLocation,
				@JsonProperty(COMMIT_PROPERTY) @NonNull CommitDescriptor commit) {
			CCSMAssert.isNotNull(methodLocation, () -> String.format("Expected \"%s\" to be not null", METHOD_LOCATION_PROPERTY));
			CCSMAssert.isNotNull(commit, () -> String.format("Expected \"%s\" to be not null", COMMIT_PROPERTY));
			this.methodLocation = methodLocation;
			this.commit = commit;
		}

		private static final String METHOD_LOCATION_PROPERTY = "methodLocation";

		private static final String COMMIT_PROPERTY = "commit";

		public @NonNull MethodLocation getMethodLocation() {
			return methodLocation;
		}

		public @NonNull CommitDescriptor getCommit() {
			return commit;
		}
	}

}
