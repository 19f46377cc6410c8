package com.melnevo.index.migration.v101_testdetails.migrated;

import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48KeyDelta;

import java.io.Serializable;

/**
 * Metadata for a commit.
 */
public class V101ExternalAnalysisCommitInfo extends MigrateV42CommitAssociatedObjectBase implements Serializable {

	/**
	 * The class is written with Java serialization, so changing its fields or this UID makes
	 * stored commit infos unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The username of the user who made the revision.
	 */
	public String username;

	/**
	 * The revision message.
	 */
	public String message;

	/**
	 * The partition.
	 */
	public String partition;

	/** The session identifier. */
	public String sessionId;

	/** The keys that were added/changed/deleted in comparison to the revision before. */
	public V48KeyDelta fileDelta;

	/** The upload timestamp. */
	public long uploadTimestamp;

	/** Constructor. */
	public V101ExternalAnalysisCommitInfo(MigrateV42CommitDescriptor commit, String username, String message,
									   String partition, String sessionId, V48KeyDelta fileDelta, long uploadTimestamp) {
		// The commit descriptor is held by the base class, and only the commit-info fields are set
		// here.
		super(commit);
		this.username = username;
		this.message = message;
		this.partition = partition;
		this.sessionId = sessionId;
		this.fileDelta = fileDelta;
		// fileDelta is stored as given, so a null delta stays null.
		this.uploadTimestamp = uploadTimestamp;

	}
}
