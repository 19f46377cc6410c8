/*
 * Wraps a JGit RevCommit as a graph node named by the commit's id string. The committer timestamp
 * and the full message are read lazily and cached. resolve sets the branch name and links parent
 * and successor nodes that are found in the given map.
 */
package com.melnevo.index.repository.git;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Represents a Git commit in the commit graph.
 */
public class GitCommitGraphNode extends CommitGraphNode {

	@JsonProperty("commit")
	private final RevCommit commit;

	/**
	 * Boxed so that null means the value has not been read yet.
	 */
	private Long cachedCommitTimestamp = null;

	private String cachedCommitMessage = null;

	/** Constructor. */
	public GitCommitGraphNode(RevCommit commit) {
		super(commit.getName());
		this.commit = commit;
	}

	@Override
	public long getCommitTimestamp() {
		if (cachedCommitTimestamp == null) {
			// Uses the committer time, not the author time, in milliseconds since the epoch.
			cachedCommitTimestamp = commit.getCommitterIdent().getWhen().getTime();
		}
		return cachedCommitTimestamp;
	}

	@Override
	public String getCommitMessage() {
		if (cachedCommitMessage == null) {
			cachedCommitMessage = commit.getFullMessage();
		}
		return cachedCommitMessage;
	}

	@Override
	public void resolve(Map<String, CommitGraphNode> nodesByName, Map<String, String> branchNamesByCommitName) {
		// Overwrites any earlier value, with null when the map has no entry for this commit.
		this.branchName = branchNamesByCommitName.get(getName());
		if (commit.getParents() == null) {
			return;
		}
		for (RevCommit parent : commit.getParents()) {
			CommitGraphNode parentNode = nodesByName.get(parent.getName());
			// Parents missing from the map are skipped, so a commit with no mapped parents becomes
			// a root.
			if (parentNode != null) {
				parents.add(parentNode);
				// Each node should be resolved only once, because a second call appends the same
				// links again.
				parentNode.successors.add(this);
			}
		}
	}

	@Override
	public AnyObjectId getCommitId() {
		return this.commit.getId();
	}

	@Override
	public RevCommit getCommit() {
		return commit;
	}

	@Override
	public String toString() {
		return "GitCommitGraphNode " + "[commit=" + commit + ", branchName=" + branchName + ", parents=" +
				parents.stream().map((commit) -> commit.getCommit().getName()).collect(Collectors.joining()) + ']';
	}

}
