package com.melnevo.index.external;

import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import java.io.Serializable;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Contains information about an externally uploaded assessment that is saved
 * in each related project branch's storage.
 */
public class ExternalAnalysisCommitInfo extends CommitAssociatedObjectBase implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The username of the assessment upload. */
	private final String username;

	/** The message associated with the assessment upload. */
	private final String message;

	/** The partition associated with the assessment upload. */
	private final String partition;

	/** The session-id the assessment was uploaded to. */
	private final String sessionId;

	/** The set of files modified through the assessment upload. */
	private final KeyDelta fileDelta;

	/** When the upload / creation took place */
	private final long uploadTimestamp;

	/** Creates a new assessment info. */
	public ExternalAnalysisCommitInfo(CommitDescriptor commit, String username, String message, String partition,
			String sessionId, KeyDelta fileDelta, long uploadTimestamp) {
		super(commit);
		this.username = username;
		this.message = message;
		this.partition = partition;
		this.fileDelta = fileDelta;
		this.sessionId = sessionId;
		this.uploadTimestamp = uploadTimestamp;
	}

	/** Creates a new {@link ExternalAnalysisCommitInfo} object with the given file delta and no session id */
	public ExternalAnalysisCommitInfo(ExternalAnalysisCommitInfo existingCommitInfo, KeyDelta newFileDelta) {
		// Keeps commit, user, message, partition and upload timestamp, but replaces the delta and
		// drops the session id to null.
		this(existingCommitInfo.getCommit(), existingCommitInfo.username, existingCommitInfo.message,
				existingCommitInfo.partition, null, newFileDelta, existingCommitInfo.getUploadTimestamp());
	}

	/** Creates an info from a session. */
	public ExternalAnalysisCommitInfo(CommitDescriptor commit, ExternalAnalysisSessionInfo session, KeyDelta fileDelta) {
		// The stored message is the session's message combined with the partition, not the plain
		// message.
		this(commit, session.getUsername(), session.getMessageWithPartition(), session.getPartition(),
				session.getSessionId(), fileDelta, session.getUploadTimestamp());
	}

	/** Returns the username of the assessment upload. */
	public String getUsername() {
		return username;
	}

	/** Returns the message of the assessment upload. */
	public String getMessage() {
		return message;
	}

	/** Returns the partition of the assessment upload. */
	public String getPartition() {
		return partition;
	}

	/** Returns the session id associated with the upload. */
	public String getSessionId() {
		return sessionId;
	}

	/** Returns the delta of modified file keys. */
	public KeyDelta getFileDelta() {
		return fileDelta;
	}

	/** Returns when the upload / data creation took place */
	public long getUploadTimestamp() {
		return uploadTimestamp;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// sessionId and uploadTimestamp are left out of the string form.
		return "ExternalAnalysisCommitInfo [username=" + username + ", message=" + message + ", partition=" + partition
				+ ", fileDelta=" + fileDelta + "]";
	}

}
