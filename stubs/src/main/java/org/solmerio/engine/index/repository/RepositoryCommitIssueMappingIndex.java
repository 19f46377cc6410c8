// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Maps code commits to the issues their commit messages name, and issues to their commits. */
@Index(name = "repository-commit-issue-mapping")
public class RepositoryCommitIssueMappingIndex extends RepositoryCommitMappingIndexBase implements IProjectIndex {

	/** Creates the index on the store. */
	public RepositoryCommitIssueMappingIndex(IStore store) {
		super(store);
	}

	/** Returns the commits of the issue (empty if none). */
	public List<CommitDescriptor> getCommitsForIssue(MelnevoIssueId issueId) throws StorageException {
		List<CommitDescriptor> commits = new ArrayList<>();
		HashSet<String> storedCommits = getValue(idKey(issueId));
		if (storedCommits != null) {
			storedCommits.forEach(commit -> commits.add(CommitDescriptor.fromStringRepresentation(commit)));
		}
		return commits;
	}

	/** Returns the commits of each of the issues (issues without commits are left out). */
	public SetMap<MelnevoIssueId, CommitDescriptor> getCommitsForIssues(List<MelnevoIssueId> issueIds)
			throws StorageException {
		SetMap<MelnevoIssueId, CommitDescriptor> commitsByIssue = new SetMap<>();
		for (MelnevoIssueId issueId : issueIds) {
			for (CommitDescriptor commit : getCommitsForIssue(issueId)) {
				commitsByIssue.add(issueId, commit);
			}
		}
		return commitsByIssue;
	}

	/** Returns the issues named by the commit (empty if none). */
	public List<MelnevoIssueId> getIssuesForCommit(CommitDescriptor commit) throws StorageException {
		List<MelnevoIssueId> issueIds = new ArrayList<>();
		HashSet<String> storedIds = getValue(StringUtils.bytesToString(COMMIT_KEY_PREFIX) + commit);
		if (storedIds != null) {
			storedIds.forEach(internalId -> issueIds.add(MelnevoIssueId.fromInternalId(internalId)));
		}
		return issueIds;
	}

	/** Maps the commit to the issues (in addition to those it is already mapped to) and each issue to the commit. */
	public void addIssuesForCommit(CommitDescriptor commit, Collection<MelnevoIssueId> issueIds)
			throws StorageException {
		String commitKey = StringUtils.bytesToString(COMMIT_KEY_PREFIX) + commit;
		HashSet<String> storedIds = getValue(commitKey);
		if (storedIds == null) {
			storedIds = new HashSet<>();
		}
		for (MelnevoIssueId issueId : issueIds) {
			storedIds.add(issueId.getInternalId());
			HashSet<String> storedCommits = getValue(idKey(issueId));
			if (storedCommits == null) {
				storedCommits = new HashSet<>();
			}
			storedCommits.add(commit.toString());
			setValue(idKey(issueId), storedCommits);
		}
		setValue(commitKey, storedIds);
	}

	/** Returns the key under which the commits of the issue are stored. */
	private static String idKey(MelnevoIssueId issueId) {
		return StringUtils.bytesToString(ID_KEY_PREFIX) + issueId.getInternalId();
	}
}
