package com.melnevo.index.external.status;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The processing status for external analysis uploads.
 */
@ExportToTypeScript
public enum EExternalAnalysisProcessingStatus {
	/** An upload was received from a client. */
	UPLOADED,

	/** The associated data was stored in the index. */
	STORED,

	/** The job was added to a job list for later processing. */
	QUEUED,

	/** The upload is being currently processed by the server. */
	PROCESSING,

	/** The job was skipped for now. Depending on the job, this will be repeated later on. */
	SKIPPED,

	/** All necessary jobs to create in-memory data are processed. */
	PROCESSED,

	/** The job has failed. */
	FAILED,

	/** The session is currently being deleted. */
	DELETING
}
