// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Maps each new commit of the repository log to the issues of an issue tracker: the ids that the capturing groups of
 * the tracker's pattern find in the commit message (and in the branch name, if a branch pattern is given), each
 * transformed by the rename rules in their order, are stored under the tracker's connector id in
 * {@link RepositoryCommitIssueMappingIndex}.
 */
public class RepositoryCommitIssueMappingSynchronizer extends AnalysisStepBase {

	/** The id of the issue tracker's connector. */
	@StepParameter("connector-id")
	private String connectorId;

	/** The pattern of issue ids in commit messages. */
	@StepParameter(value = "issue-in-commit-pattern", optional = true)
	private String issueInCommitPattern;

	/** The rename rules (regex to replacement) of the issue ids found in commit messages. */
	@StepParameter(value = "issue-id-commit-rename-rule", optional = true)
	private final PairList<String, String> commitRenameRules = new PairList<>();

	/** The pattern of issue ids in branch names. */
	@StepParameter(value = "issue-in-branch-pattern", optional = true)
	private String issueInBranchPattern;

	/** The rename rules (regex to replacement) of the issue ids found in branch names. */
	@StepParameter(value = "issue-id-branch-rename-rule", optional = true)
	private final PairList<String, String> branchRenameRules = new PairList<>();

	/** The commits added to the repository log. */
	@DeltaSource(RepositoryLogIndex.class)
	private KeyDelta repositoryLogDelta;

	/** The repository log with the commit messages. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	/** The mapping of commits to issues. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryCommitIssueMappingIndex repositoryCommitIssueMappingIndex;

	@Override
	public void execute() throws StorageException {
		for (StorageKey key : repositoryLogDelta.getAddedOrChangedKeys()) {
			CommitDescriptor commit = CommitDescriptor.fromTimestampBranchKey(key.getBytes());
			RepositoryLogEntry entry = repositoryLogIndex.getEntry(commit);
			if (entry == null) {
				continue;
			}
			Set<MelnevoIssueId> issueIds = new LinkedHashSet<>();
			addIssueIds(issueInCommitPattern, commitRenameRules, entry.getMessage(), issueIds);
			addIssueIds(issueInBranchPattern, branchRenameRules, commit.getBranchName(), issueIds);
			if (!issueIds.isEmpty()) {
				repositoryCommitIssueMappingIndex.addIssuesForCommit(commit, issueIds);
			}
		}
	}

	/** Adds the ids that the groups of the pattern (if given) find in the text, renamed by the rules. */
	private void addIssueIds(String pattern, PairList<String, String> renameRules, String text,
			Set<MelnevoIssueId> issueIds) {
		if (pattern == null || text == null) {
			return;
		}
		Matcher matcher = Pattern.compile(pattern).matcher(text);
		while (matcher.find()) {
			for (int group = 1; group <= matcher.groupCount(); group++) {
				String id = matcher.group(group);
				if (id == null) {
					continue;
				}
				for (int i = 0; i < renameRules.size(); i++) {
					id = id.replaceAll(renameRules.getFirst(i), renameRules.getSecond(i));
				}
				issueIds.add(new MelnevoIssueId(connectorId, id));
			}
		}
	}
}
