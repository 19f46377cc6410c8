package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;

/** Migration-local copy of the commit info of an external upload in the layout of version 48. */
public class V48ExternalAnalysisCommitInfo extends MigrateV42CommitAssociatedObjectBase {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The user who uploaded. */
	public String username;

	/** The upload message. */
	public String message;

	/** The partition of the upload. */
	public String partition;

	/** The elements added, changed or deleted by the upload. */
	public V48KeyDelta fileDelta;

	/** Creates the info. */
	public V48ExternalAnalysisCommitInfo(MigrateV42CommitDescriptor commit) {
		// The commit goes to the base class. The public fields start null and are set directly by
		// whoever builds the info.
		super(commit);
	}
}
