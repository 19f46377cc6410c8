package com.melnevo.index.issues.melnevo;

import com.melnevo.index.issues.IssueIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitMappingIndexBase;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A step that synchronizes and updates issues from the delta of mapped commits.
 */
public class CommitMessageIssueSynchronizer extends AnalysisStepBase {

	/**
	 * The parameter name of the connector id.
	 */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	/**
	 * The {@link RepositoryLogIndex} to read the commit log entries from.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	/**
	 * The {@link RepositoryCommitIssueMappingIndex} to read the issue mappings desired.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryCommitIssueMappingIndex repositoryCommitIssueMappingIndex;

	/**
	 * The changes of existing commits, linked to or unlinked from issues.
	 */
	@DeltaSource(RepositoryCommitIssueMappingIndex.class)
	private KeyDelta repositoryCommitIssueMappingDelta;

	/**
	 * The {@link IssueIndex} to create new issues in.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	/**
	 * The {@link IssueHistoryIndex} to store updated issues in.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;

	/**
	 * The connector ID of the parent connector.
	 */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	private String connectorId;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() throws StorageException {
		List<String> deltaKeys = repositoryCommitIssueMappingDelta.getAddedOrChangedKeysAsStrings();
		// Only added or changed mapping keys are handled. With none, no index is read or written.
		if (deltaKeys.isEmpty()) {
			return;
		}

		processDelta(deltaKeys);
	}

	/**
	 * Updates the {@link MelnevoIssue}s and inserts their new revisions within the {@link IssueHistoryIndex}.
	 */
	private void processDelta(List<String> deltaKeys) throws StorageException {
		// Ids of other connectors and non-id keys are already removed at this point.
		List<MelnevoIssue.MelnevoIssueId> issueIdKeys = getIssueIdsFromDeltaKeys(deltaKeys);
		// The loop pairs stored issues with ids by position, so this list must align with
		// issueIdKeys. A null entry means the issue is not stored yet.
		List<MelnevoIssue> storedIssues = issueIndex.getIssues(issueIdKeys);
		SetMap<MelnevoIssue.MelnevoIssueId, CommitDescriptor> issueIdToCommit = repositoryCommitIssueMappingIndex
				.getCommitsForIssues(issueIdKeys);
		Map<MelnevoIssue.MelnevoIssueId, MelnevoIssue> issuesById = new HashMap<>();
		PairList<Long, MelnevoIssue> timestampAndIssues = new PairList<>();
		for (int i = 0; i < issueIdKeys.size(); i++) {
			MelnevoIssue issue = storedIssues.get(i);
			MelnevoIssue.MelnevoIssueId issueId = issueIdKeys.get(i);
			// Sorted by the descriptors' natural order and treated as oldest first. Each id needs
			// at least one mapped commit, otherwise the get calls below throw.
			List<CommitDescriptor> sortedIssueCommits = CollectionUtils.sort(issueIdToCommit.getCollection(issueId));
			if (issue == null) {
				// A new issue is created at the oldest commit's time, with that commit's author
				// when a log entry exists.
				CommitDescriptor oldestCommit = sortedIssueCommits.get(0);
				RepositoryLogEntry repositoryLogEntry = repositoryLogIndex.getEntry(oldestCommit);
				if (repositoryLogEntry != null) {
					issue = new MelnevoIssue(issueId, oldestCommit.getTimestamp(), repositoryLogEntry.getAuthor());
				} else {
					issue = new MelnevoIssue(issueId, oldestCommit.getTimestamp());
				}
			} else {
				// For a stored issue only the updated timestamp moves, to the latest commit, and
				// the other fields stay as loaded.
				CommitDescriptor latestCommit = sortedIssueCommits.get(sortedIssueCommits.size() - 1);
				issue.setUpdated(latestCommit.getTimestamp());
			}
			// A duplicate id would overwrite its map entry but still add a second history entry.
			issuesById.put(issueId, issue);
			timestampAndIssues.add(issue.getUpdated(), issue);
		}
		// The current issue state is written first, then each revision keyed by its updated
		// timestamp.
		issueIndex.setIssues(issuesById.values());
		issueHistoryIndex.store(timestampAndIssues);
	}

	/**
	 * Extracts the {@link MelnevoIssue.MelnevoIssueId}s from the delta keys that have the same connector id
	 * configured for this step.
	 */
	private List<MelnevoIssue.MelnevoIssueId> getIssueIdsFromDeltaKeys(List<String> deltaKeys) {
		// Keys lacking this prefix are other kinds of mapping keys and are skipped.
		String idKeyPrefix = StringUtils.bytesToString(RepositoryCommitMappingIndexBase.ID_KEY_PREFIX);
		List<MelnevoIssue.MelnevoIssueId> result = new ArrayList<>();
		for (String deltaKey : deltaKeys) {
			if (!deltaKey.startsWith(idKeyPrefix)) {
				continue;
			}
			String internalId = StringUtils.stripPrefix(deltaKey, idKeyPrefix);
			MelnevoIssue.MelnevoIssueId issueId = MelnevoIssue.MelnevoIssueId.fromInternalId(internalId);
			// Keeps only ids of this step's connector, so connectorId must be set.
			if (connectorId.equals(issueId.getConnectorId())) {
				result.add(issueId);
			}
		}
		return result;
	}
}
