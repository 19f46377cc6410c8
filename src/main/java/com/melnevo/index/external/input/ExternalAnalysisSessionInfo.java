package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;

/**
 * Local information that describes an ongoing session.
 */
public class ExternalAnalysisSessionInfo implements Serializable {

	/**
	 * Instances are serialized into the session index, so changing fields affects reading stored
	 * sessions.
	 */
	private static final long serialVersionUID = 1L;

	private final String sessionId;
	private final CommitDescriptor commit;
	private final String username;
	private final String message;
	private final String partition;

	/**
	 * Starts open; setCommitted closes it, and no method reopens it.
	 */
	private boolean open = true;

	private final boolean moveUploadToLastCommit;

	/** Timestamp of upload creation. */
	private final long uploadTimestamp;

	/** The maximum report size over all uploaded reports. */
	private long maxReportSize = 0L;

	/** Creates the session info from the given properties. */
	public ExternalAnalysisSessionInfo(String sessionId, CommitDescriptor commit, String username, String message,
			String partition, boolean moveUploadToLastCommit, long uploadTimestamp) throws StorageException {
		this.sessionId = sessionId;
		this.commit = commit;
		this.username = username;
		this.message = message;
		// Rejects invalid partition names at creation, before the session is stored.
		ExternalAnalysisPartitionIndex.validatePartitionName(partition);
		this.partition = partition;
		this.moveUploadToLastCommit = moveUploadToLastCommit;
		this.uploadTimestamp = uploadTimestamp;
	}

	/**
	 * Returns the session ID.
	 */
	public String getSessionId() {
		return sessionId;
	}

	/** Returns the commit descriptor for this session. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/**
	 * Returns the user that created this session.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Returns a message that describes the upload.
	 */
	public String getMessage() {
		return message;
	}

	/** Returns the message with the partition name added. */
	public String getMessageWithPartition() {
		// For example a message "nightly" and partition "tests" yield "nightly (tests)".
		return message + " (" + partition + ")";
	}

	/** Returns the partition for this session. */
	public String getPartition() {
		return partition;
	}

	/**
	 * Returns true if this session is still waiting for data, and false if it has been submitted and may not be
	 * updated anymore
	 */
	public boolean isOpen() {
		return open;
	}

	/**
	 * Marks this session as done and that no further results may be uploaded.
	 */
	public void setCommitted() {
		open = false;
	}

	/**
	 * Returns if the upload should be moved to the last commit in case the exact commit cannot be found.
	 */
	public boolean shouldMoveUploadToLastCommit() {
		return moveUploadToLastCommit;
	}

	/** Returns the timestamp of upload creation. */
	public long getUploadTimestamp() {
		return uploadTimestamp;
	}

	/** Returns the size of the largest report of this session. */
	public long getMaxReportSize() {
		return maxReportSize;
	}

	@Override
	public String toString() {
		return "ExternalAnalysisSessionInfo [sessionId=" + sessionId + ", commit=" + commit + ", username=" + username
				+ ", message=" + message + ", partition=" + partition + "]";
	}

	/** Augments this session info object by the size of the new import infos. */
	public void updateMaxReportSize(ExternalAnalysisImportInfos value) {
		for (ExternalAnalysisImportInfoReport reportInfo : value.filterByType(ExternalAnalysisImportInfoReport.class)) {
			// Size is measured as the length of the report data, so the value only grows across
			// uploads.
			maxReportSize = Math.max(maxReportSize, reportInfo.getData().length());
		}
	}
}
