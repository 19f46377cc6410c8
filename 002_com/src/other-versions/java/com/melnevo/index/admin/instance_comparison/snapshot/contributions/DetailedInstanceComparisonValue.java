package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A value that is reference and described in more details in an instance comparison. */
@ExportToTypeScript
public class DetailedInstanceComparisonValue implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These names are the JSON property names; renaming one breaks reading of values serialized
	 * with the old name.
	 */
	private static final String ID_PROPERTY = "id";
	private static final String HUMAN_READABLE_PROPERTY = "humanReadable";
	private static final String TYPE_PROPERTY = "type";

	/**
	 * An id of the value that is unique across the instance it originates from for its type.
	 *
	 * This value may either be directly an id for something in the instance or just an arbitrary identifier, e.g. the
	 * finding id for a finding or a serialized JSON for {@code xxx_LOG_ERROR}.
	 */
	@JsonProperty(ID_PROPERTY)
	private final @NonNull String id;

	/** Human-readable description of the value. */
	@JsonProperty(HUMAN_READABLE_PROPERTY)
	private final @NonNull String humanReadable;

	/**
	 * Carried in the JSON so a reader can tell which factory produced the id without parsing it.
	 */
	@JsonProperty(TYPE_PROPERTY)
	private final @NonNull EInstanceComparisonType type;

	/**
	 * Package-private so outside code goes through the typed factories; Jackson still uses it to
	 * deserialize.
	 */
	@JsonCreator
	DetailedInstanceComparisonValue(@JsonProperty(ID_PROPERTY) @NonNull String id,
			@JsonProperty(HUMAN_READABLE_PROPERTY) @NonNull String humanReadable,
			@JsonProperty(TYPE_PROPERTY) @NonNull EInstanceComparisonType type) {
		// Checked explicitly because JSON input can omit a field and Jackson would then pass null
		// despite the annotation.
		CCSMAssert.isNotNull(id, () -> "Expected \"" + ID_PROPERTY + "\" to be not null");
		CCSMAssert.isNotNull(humanReadable, () -> "Expected \"" + HUMAN_READABLE_PROPERTY + "\" to be not null");
		CCSMAssert.isNotNull(type, () -> "Expected \"" + TYPE_PROPERTY + "\" to be not null");
		this.id = id;
		this.humanReadable = humanReadable;
		this.type = type;
	}

	/** Creates an instance for a finding. */
	public static DetailedInstanceComparisonValue ofFinding(@NonNull String findingId, @NonNull String location,
			@Nullable EFindingBlacklistType blacklistType) {
		// Example: location "a/B.java:12" with a blacklist type gives "a/B.java:12 (" plus its
		// readable name plus ")"; without one the location alone is used.
		String humanReadable = location;
		if (blacklistType != null) {
			humanReadable += " (" + blacklistType.getReadableName() + ")";
		}
		return new DetailedInstanceComparisonValue(findingId, humanReadable, EInstanceComparisonType.FINDING);
	}

	/** Creates an instance for a parser log error. */
	public static DetailedInstanceComparisonValue ofParserLogError(@NonNull ParserLogId logId) {
		// The id is the whole ParserLogId as JSON, so two errors match across instances only if
		// path, line and commit all serialize equally.
		return new DetailedInstanceComparisonValue(JsonUtils.serializeToJSON(logId),
				logId.getUniformPath() + ":" + logId.getLineNumber() + "@" + logId.getCommit(),
				EInstanceComparisonType.PARSE_LOG_ERROR);
	}

	/** Creates an instance for a worker log error. */
	public static DetailedInstanceComparisonValue ofWorkerLogError(@NonNull WorkerLogId logId) {
		// The timestamp is part of the id but not of the readable text, so two entries may read
		// the same yet differ.
		return new DetailedInstanceComparisonValue(JsonUtils.serializeToJSON(logId),
				logId.getTrigger() + ": " + logId.getAnalyzedCommit(), EInstanceComparisonType.WORKER_LOG_ERROR);
	}

	/** Creates an instance for a maintenance log error. */
	public static DetailedInstanceComparisonValue ofMaintenanceLogError(@NonNull String triggerName, long logTimestamp) {
		// A maintenance error has no analyzed commit, so it is stored as a WorkerLogId with a null
		// commit and shares that JSON shape.
		WorkerLogId logId = new WorkerLogId(triggerName, null, logTimestamp);
		// The readable text is only the raw timestamp number, since the trigger name is already
		// known from the context.
		return new DetailedInstanceComparisonValue(JsonUtils.serializeToJSON(logId),
				String.valueOf(logId.getTimestamp()), EInstanceComparisonType.MAINTENANCE_LOG_ERROR);
	}

	@Override
	public String toString() {
		return "DetailedInstanceComparisonValue{" + "id='" + id + '\'' + ", humanReadable='" + humanReadable + '\''
				+ ", type=" + type + '}';
	}

	/** Type of instance comparison, used mostly for constructing meaningful and accessible output for humans. */
	@ExportToTypeScript
	public enum EInstanceComparisonType {

		/** Instance comparison of findings. */
		FINDING("finding"),
		/** Instance comparison of parser log errors. */
		PARSE_LOG_ERROR("parse log error"),
		/** Instance comparison of worker log errors. */
		WORKER_LOG_ERROR("worker log error"),
		/** Instance comparison of maintenance log errors. */
		MAINTENANCE_LOG_ERROR("maintenance log error");

		private final String humanReadable;

		EInstanceComparisonType(String humanReadable) {
			this.humanReadable = humanReadable;
		}

		/** Returns a human-readable representation of this type. */
		public String getHumanReadable() {
			return humanReadable;
		}
	}

	/** ID for a parser log error. */
	public static class ParserLogId {

		/**
		 * The JSON key for the uniform path is "path", not the field name.
		 */
		private static final String UNIFORM_PATH_PROPERTY = "path";
		private static final String COMMIT_PROPERTY = "commit";
		private static final String LINE_NUMBER_PROPERTY = "lineNumber";

		@JsonProperty(UNIFORM_PATH_PROPERTY)
		private final @NonNull String uniformPath;
		@JsonProperty(LINE_NUMBER_PROPERTY)
		private final int lineNumber;
		@JsonProperty(COMMIT_PROPERTY)
		private final @NonNull CommitDescriptor commit;

		@JsonCreator
		public ParserLogId(@JsonProperty(UNIFORM_PATH_PROPERTY) @NonNull String uniformPath,
				@JsonProperty(LINE_NUMBER_PROPERTY) int lineNumber,
				@JsonProperty(COMMIT_PROPERTY) @NonNull CommitDescriptor commit) {
			// The line number is a primitive and needs no null check; a missing JSON value becomes
			// 0.
			CCSMAssert.isNotNull(uniformPath, () -> String.format("Expected \"%s\" to be not null", UNIFORM_PATH_PROPERTY));
			CCSMAssert.isNotNull(commit, () -> String.format("Expected \"%s\" to be not null", COMMIT_PROPERTY));
			this.uniformPath = uniformPath;
			this.lineNumber = lineNumber;
			this.commit = commit;
		}

		@NonNull
		public String getUniformPath() {
			return uniformPath;
		}

		public int getLineNumber() {
			return lineNumber;
		}

		@NonNull
		public CommitDescriptor getCommit() {
			return commit;
		}
	}

	/** ID for a worker log error. */
	public static class WorkerLogId {

		private static final String TRIGGER_PROPERTY = "trigger";
		/**
		 * Shares the "commit" key with ParserLogId; the two shapes still differ by "trigger" and
		 * "timestamp".
		 */
		private static final String ANALYZED_COMMIT_PROPERTY = "commit";
		private static final String TIMESTAMP_PROPERTY = "timestamp";

		@JsonProperty(TRIGGER_PROPERTY)
		private final @NonNull String trigger;
		@JsonProperty(ANALYZED_COMMIT_PROPERTY)
		private final @Nullable CommitDescriptor analyzedCommit;
		@JsonProperty(TIMESTAMP_PROPERTY)
		private final long timestamp;

		@JsonCreator
		public WorkerLogId(@JsonProperty(TRIGGER_PROPERTY) @NonNull String trigger,
				@JsonProperty(ANALYZED_COMMIT_PROPERTY) @Nullable CommitDescriptor analyzedCommit,
				@JsonProperty(TIMESTAMP_PROPERTY) long timestamp) {
			// Only the trigger is required; the commit may be null, as used for maintenance log
			// errors.
			CCSMAssert.isNotNull(trigger, () -> "Expected \"" + TRIGGER_PROPERTY + "\" to be not null");
			this.trigger = trigger;
			this.analyzedCommit = analyzedCommit;
			this.timestamp = timestamp;
		}

		@NonNull
		public String getTrigger() {
			return trigger;
		}

		@Nullable
		public CommitDescriptor getAnalyzedCommit() {
			return analyzedCommit;
		}

		public long getTimestamp() {
			return timestamp;
		}
	}
}
