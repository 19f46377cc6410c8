package com.melnevo.index.precommit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Stores additional meta-information for a pre-commit upload commit. */
public class PreCommitUploadCommit extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/**
	 * @see #getParentCommit()
	 */
	private final CommitDescriptor parentCommit;

	/**
	 * @see #getNewFiles()
	 */
	private final PairList<String, String> newFiles;

	/**
	 * @see #getChangedFiles()
	 */
	private final PairList<String, String> changedFiles;

	/**
	 * @see #getDeletedFiles()
	 */
	private final List<String> deletedFiles;

	/**
	 * Creates a new object.
	 *
	 * @param preCommitBranchName
	 *            Name of the pre-commit branch to create this commit on. The {@link PreCommitUtils} format is used.
	 *            The commit is created with the current time as timestamp.
	 * @param parentCommit
	 *            The parent commit on the main branch this analysis was added on.
	 * @param newFiles
	 *            All uploaded files not present in anywhere in the latest version of the corresponding maintenance
	 *            branch of the given parent commit on the main branch, with their content hashes.
	 * @param changedFiles
	 *            All uploaded files that are present in the latest version of the maintenance branch for the given
	 *            parent commit on the main branch, with their content hashes.
	 * @param deletedFiles
	 *            All files that are only present in the latest version of the maintenance branch of the given parent
	 *            commit on the main branch, and not being part of the upload.
	 */
	public PreCommitUploadCommit(String preCommitBranchName,
			CommitDescriptor parentCommit, PairList<String, String> newFiles,
			PairList<String, String> changedFiles,
			Set<String> deletedFiles) {
		// The commit timestamp is the wall-clock time at construction, so two uploads built in the
		// same millisecond on one branch get the same descriptor.
		super(new ParentedCommitDescriptor(new CommitDescriptor(preCommitBranchName, System.currentTimeMillis()),
				List.of(parentCommit)));
		this.parentCommit = parentCommit;
		// The inputs are copied before sorting, so the caller's lists are never reordered.
		this.newFiles = new PairList<>(newFiles);
		// Sorting by path makes the stored order independent of upload order. For example, b.java
		// and a.java are stored as a.java, b.java.
		CollectionUtils.sortByFirst(this.newFiles);
		this.changedFiles = new PairList<>(changedFiles);
		CollectionUtils.sortByFirst(this.changedFiles);
		// The set is copied into a list so that it can be sorted; the result has no duplicate
		// paths.
		this.deletedFiles = new ArrayList<>(deletedFiles);
		Collections.sort(this.deletedFiles);
	}

	/** Returns the name of the user who uploaded the code. */
	public String getUsername() {
		// The user name is derived from the branch name, so it depends on the branch following the
		// PreCommitUtils format.
		return PreCommitUtils.extractPreCommitUserName(getCommit().getBranchName());
	}

	/** Returns the commit on the main branch this analysis was added on. */
	public CommitDescriptor getParentCommit() {
		return parentCommit;
	}

	/**
	 * Returns all uploaded files not present in anywhere in the latest version of the corresponding maintenance branch
	 * of the given parent commit on the main branch (see {@link #getParentCommit()}), with their content hashes,
	 * sorted by path.
	 */
	public PairList<String, String> getNewFiles() {
		return newFiles;
	}

	/**
	 * Returns all uploaded files that are present in the latest version of the corresponding maintenance branch
	 * of the given parent commit on the main branch (see {@link #getParentCommit()}), with their content hashes,
	 * sorted by path.
	 */
	public PairList<String, String> getChangedFiles() {
		return changedFiles;
	}

	/**
	 * Returns all files that are present in the latest version of the maintenance branch of the given parent
	 * commit on the main branch (see {@link #getParentCommit()}), and not uploaded as part of this commit, sorted.
	 */
	public List<String> getDeletedFiles() {
		return deletedFiles;
	}

	/** Tests if there are any changes in this commit. */
	public boolean isEmpty() {
		// A commit with all three lists empty carries no file changes, whatever its parent commit.
		return newFiles.isEmpty() && changedFiles.isEmpty() && deletedFiles.isEmpty();
	}
}
