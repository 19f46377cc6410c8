package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.resource.ExternalAnalysisReportArchiveInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A resource representing summary information about an external analysis. */
@ExportToTypeScript
public class ExternalAnalysisStatusInfo implements Serializable {

	/** Version UID. */
	private static final long serialVersionUID = 1L;

	/** Timestamp used when no upload has been performed yet. */
	public static final long NO_UPLOAD_TIMESTAMP = 0;

	/** {@link #commit} */
	private static final String COMMIT_PROPERTY = "commit";

	/** {@link #isUpload} */
	private static final String IS_UPLOAD_PROPERTY = "isUpload";

	/** {@link #uploadTimestamp} */
	private static final String UPLOAD_TIMESTAMP_PROPERTY = "uploadTimestamp";

	/** The target commit. */
	@JsonProperty(COMMIT_PROPERTY)
	private CommitDescriptor commit;

	/**
	 * Whether this status refers to an upload only or to an upload plus
	 * processing.
	 */
	@JsonProperty(IS_UPLOAD_PROPERTY)
	private final boolean isUpload;

	/**
	 * The time (in ms since epoch) when the analysis was uploaded, or
	 * {@link #NO_UPLOAD_TIMESTAMP} if no upload has been performed yet.
	 */
	@JsonProperty(UPLOAD_TIMESTAMP_PROPERTY)
	private final long uploadTimestamp;

	/** An optional message. May be {@code null}. */
	@JsonProperty("message")
	private String message = "No message";

	/** The analyzed partitions. */
	@JsonProperty("partitions")
	private final Set<String> partitions = new HashSet<>();

	/** The types of the uploaded files. */
	@JsonProperty("types")
	private final Set<EExternalAnalysisResultType> types = EnumSet.noneOf(EExternalAnalysisResultType.class);

	/** All processing steps of the uploads analysis. */
	@JsonProperty("processingSteps")
	private final List<ExternalAnalysisProcessingStepInfo> processingSteps = new ArrayList<>();

	/** Information on every report inside the uploaded archive. */
	@JsonProperty("reportArchiveInfos")
	private final List<ExternalAnalysisReportArchiveInfo> reportArchiveInfos = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public ExternalAnalysisStatusInfo(@JsonProperty(COMMIT_PROPERTY) CommitDescriptor commit,
			@JsonProperty(IS_UPLOAD_PROPERTY) boolean isUpload,
			@JsonProperty(UPLOAD_TIMESTAMP_PROPERTY) long uploadTimestamp) {
		// Only these three values come through the Jackson creator; message, partitions, types,
		// steps and archive infos start at their field defaults and are filled from JSON by field
		// afterwards.
		this.commit = commit;
		this.isUpload = isUpload;
		// Callers pass NO_UPLOAD_TIMESTAMP (0) when nothing has been uploaded yet, so 0 cannot
		// also mean a real upload at epoch.
		this.uploadTimestamp = uploadTimestamp;
	}

	/** Adds a processing step to this result. */
	public void addProcessingStep(ExternalAnalysisProcessingStepInfo step) {
		// Steps keep insertion order and duplicates are kept, unlike partitions and types which
		// are sets.
		processingSteps.add(step);
	}

	/** Adds a processed partition. */
	public void addPartition(String partition) {
		// Null partitions are rejected here because the HashSet would otherwise accept and
		// serialize a null entry.
		Preconditions.checkNotNull(partition);
		// Adding the same partition twice leaves a single entry.
		partitions.add(partition);
	}

	/** Adds a processed file type. */
	public void addType(EExternalAnalysisResultType type) {
		// The EnumSet throws on a null type, so no null check is needed here.
		types.add(type);
	}

	/** Returns {@link #commit}. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Sets {@link #commit}. */
	public void setCommit(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Returns {@link #isUpload}. */
	public boolean isUpload() {
		return isUpload;
	}

	/** Returns {@link #uploadTimestamp}. */
	public long getUploadTimestamp() {
		return uploadTimestamp;
	}

	/** Returns {@link #message}. */
	public String getMessage() {
		return message;
	}

	/** Sets {@link #message}. */
	public void setMessage(String message) {
		// Passing null replaces the "No message" default, so getMessage can return null.
		this.message = message;
	}

	/** Returns {@link #partitions}. */
	public Set<String> getPartitions() {
		// The live set is returned, so callers' changes alter this status directly.
		return partitions;
	}

	/** Returns {@link #types}. */
	public Set<EExternalAnalysisResultType> getTypes() {
		return types;
	}

	/** Returns {@link #processingSteps}. */
	public List<ExternalAnalysisProcessingStepInfo> getProcessingSteps() {
		return processingSteps;
	}

	/** Adds the given infos to {@link #reportArchiveInfos}. */
	public void addReportArchiveInfos(List<ExternalAnalysisReportArchiveInfo> reportArchiveInfos) {
		// Entries are appended, so calling this twice with the same list records every info twice.
		this.reportArchiveInfos.addAll(reportArchiveInfos);
	}

}
