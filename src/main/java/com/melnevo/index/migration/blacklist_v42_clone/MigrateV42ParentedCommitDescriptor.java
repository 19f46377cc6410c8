package com.melnevo.index.migration.blacklist_v42_clone;

import java.util.ArrayList;
import java.util.List;

/** Migration-local copy of a commit descriptor with its parent commits in the layout of version 42. */
public class MigrateV42ParentedCommitDescriptor extends MigrateV42CommitDescriptor {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The parent commits. */
	protected List<MigrateV42CommitDescriptor> parentCommits = new ArrayList<>();
}
