package com.melnevo.index.external;

import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import java.io.Serializable;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Commit information for an external analysis upload.
 */
public class ExternalAnalysisCommitInfo extends CommitAssociatedObjectBase implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The username of the user performing the commit. */
	private final String username;

	/** The commit message as specified by the user. */
	private final String message;

	/** The partition that was modified by this commit. */
	private final String partition;

	/** The ID of the related upload session or <code>null</code>, if the data was uploaded immediately. */
	private final String sessionId;

	/** The delta that was applied to the project. */
	private final KeyDelta fileDelta;

	/** Timestamp at which the {@link ExternalAnalysisSessionInfo} was started. */
	private final long uploadTimestamp;

	/** Constructor to generate info for new commit. */
	private ExternalAnalysisCommitInfo(CommitDescriptor commit, String username, String message, String partition,
			String sessionId, KeyDelta fileDelta, long uploadTimestamp) {
		// The session ID may be null; then the data was uploaded immediately rather than through a
		// session.
		super(commit);
		this.username = username;
		this.message = message;
		this.partition = partition;
		this.fileDelta = fileDelta;
		this.sessionId = sessionId;
		this.uploadTimestamp = uploadTimestamp;
	}

	/**
	 * Constructor to generate info for new commit. The session ID is <code>null</code>.
	 */
	public ExternalAnalysisCommitInfo(CommitDescriptor commit, String username, String message, String partition,
			KeyDelta fileDelta, long uploadTimestamp) {
		this(commit, username, message, partition, null, fileDelta, uploadTimestamp);
	}

	/** Copy constructor. */
	public ExternalAnalysisCommitInfo(ExternalAnalysisCommitInfo other, KeyDelta fileDelta) {
		// The session ID is not carried over: the copy always gets a null session ID.
		this(other.getCommit(), other.username, other.message, other.partition, fileDelta, other.getUploadTimestamp());
	}

	/** Constructor for integrated data uploads. Sets the session ID. */
	public ExternalAnalysisCommitInfo(CommitDescriptor commit, ExternalAnalysisSessionInfo session, KeyDelta fileDelta) {
		// User, message, partition and start time all come from the session, only the commit and
		// delta are given here.
		this(commit, session.getUsername(), session.getMessage(), session.getPartition(),
				session.getSessionId(), fileDelta, session.getUploadTimestamp());
	}

	/** Returns the username of the user performing the commit. */
	public String getUsername() {
		return username;
	}

	/** Returns the commit message as specified by the user. */
	public String getMessage() {
		return message;
	}

	/** Returns the partition that was modified by this commit. */
	public String getPartition() {
		return partition;
	}

	/** Returns the ID of the upload session or <code>null</code>, if the data was uploaded immediately. */
	public String getSessionId() {
		return sessionId;
	}

	/** Returns the delta that was applied to the project. */
	public KeyDelta getFileDelta() {
		return fileDelta;
	}

	/** Returns when the session was started. */
	public long getUploadTimestamp() {
		return uploadTimestamp;
	}

	@Override
	public String toString() {
		// The session ID and upload timestamp are not part of this text.
		return "ExternalAnalysisCommitInfo [username=" + username + ", message=" + message + ", partition="
				+ partition + ", fileDelta=" + fileDelta + "]";
	}
}
