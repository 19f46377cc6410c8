/*
 * Finds the repository-log-file entries that belong to a merge request. It takes the commits
 * recorded in the MergeBaseInfo, looks up their log entries, keeps only the commits of entries
 * that exist and do not come from the "external analysis" repository, and returns the file entries
 * of those commits.
 */
package com.melnevo.index.merge_request;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;

/** Util class for {@link MergeRequestDeltaIndex}s. */
public class MergeRequestUtils {

	/** Determines the repository-log-file entries relevant for the current merge requests. */
	public static List<RepositoryLogFileEntry> determineRepositoryLogFileEntriesInMergeRequest(
			RepositoryLogIndex repositoryLogIndex, RepositoryLogFileIndex repositoryLogFileIndex,
			MergeBaseInfo mergeBaseInfo) throws StorageException {
		List<CommitDescriptor> relevantCommits = mergeBaseInfo.getRelevantCommits();

		List<RepositoryLogEntry> logEntries = repositoryLogIndex.getEntries(relevantCommits);
		// Reuses the commit list variable. Null log entries are dropped before the repository
		// check, so the check never runs on a null entry.
		relevantCommits = logEntries.stream().filter(Objects::nonNull)
				.filter(log -> !log.getRepositoryIdentifier().equals("external analysis"))
				.map(CommitAssociatedObjectBase::getCommit).collect(Collectors.toList());
		return repositoryLogFileIndex.getEntriesByCommits(relevantCommits);
	}

}
