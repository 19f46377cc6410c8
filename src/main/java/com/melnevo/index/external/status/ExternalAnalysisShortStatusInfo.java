package com.melnevo.index.external.status;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The short processing status of an external analysis commit, kept per partition of the commit: whether a step
 * failed, the (truncated) message, the latest status and the upload data.
 */
public class ExternalAnalysisShortStatusInfo implements Serializable {

	/**
	 * The id is fixed, so serialized forms from before a field change still deserialize; added
	 * fields then come back with default values.
	 */
	private static final long serialVersionUID = 1L;

	/** Whether one of the processing steps failed. */
	private final boolean hasErrors;

	/** The (truncated) status message. */
	private final @Nullable String message;

	/** The status of the latest processing step, {@code null} if there is none. */
	private final @Nullable EExternalAnalysisProcessingStatus latestStatus;

	/** Whether the commit is an upload. */
	private final boolean upload;

	/** The time of the upload. */
	private final long uploadTimestamp;

	/** Constructor. */
	public ExternalAnalysisShortStatusInfo(boolean hasErrors, @Nullable String message,
			@Nullable EExternalAnalysisProcessingStatus latestStatus, boolean upload, long uploadTimestamp) {
		// No value is checked: message and latestStatus may be null, and uploadTimestamp is kept
		// even when upload is false.
		this.hasErrors = hasErrors;
		this.message = message;
		this.latestStatus = latestStatus;
		this.upload = upload;
		this.uploadTimestamp = uploadTimestamp;
	}

	/** Returns whether one of the processing steps failed. */
	public boolean hasErrors() {
		return hasErrors;
	}

	/** Returns the (truncated) status message. */
	public @Nullable String getMessage() {
		return message;
	}

	/** Returns the status of the latest processing step. */
	public @Nullable EExternalAnalysisProcessingStatus getLatestStatus() {
		return latestStatus;
	}

	/** Returns whether the commit is an upload. */
	public boolean isUpload() {
		return upload;
	}

	/** Returns the time of the upload. */
	public long getUploadTimestamp() {
		return uploadTimestamp;
	}
}
