package com.melnevo.index.testgap.trend;

import com.melnevo.index.testgap.MethodLocation;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Calculates touched files and newly covered methods for commits.
 */
class TouchedFilesCalculator {
	private final NewlyCoveredMethodsIndex newlyCoveredMethodsIndex;
	private final RepositoryLogFileIndex logFileIndex;
	private final List<String> partitions;
	private final String sourcePathPrefix;

	public TouchedFilesCalculator(NewlyCoveredMethodsIndex newlyCoveredMethodsIndex,
								  RepositoryLogFileIndex logFileIndex,
								  List<String> partitions,
								  String sourcePathPrefix) {
		this.newlyCoveredMethodsIndex = newlyCoveredMethodsIndex;
		this.logFileIndex = logFileIndex;
		this.partitions = partitions;
		this.sourcePathPrefix = sourcePathPrefix;
	}

	/** Returns all files that have changed for a given code commit. */
	public List<String> calculateTouchedFilesForCodeCommit(CommitDescriptor commit) throws StorageException {
		// Only files below the prefix are returned; an empty prefix yields every file touched by
		// the commit.
		List<RepositoryLogFileEntry> logFileEntries = logFileIndex.getEntriesByCommitAndPath(commit, sourcePathPrefix);
		return CollectionUtils.map(logFileEntries, RepositoryLogFileEntry::getUniformPath);
	}

	/** Returns all newly covered methods in the partitions for a given commit whose uniform path starts with the
	 * source path prefix. */
	public Set<MethodLocation> calculateNewlyCoveredMethodsForCommit(CommitDescriptor commit) throws StorageException {
		Set<MethodLocation> methodLocations =
				newlyCoveredMethodsIndex.getNewlyCoveredMethodLocations(commit, partitions);
		// Filtering on the prefix keeps covered methods to the same subtree as the touched files;
		// an empty prefix keeps all of them.
		return methodLocations.stream().filter(location -> location.getUniformPath().startsWith(sourcePathPrefix))
				.collect(Collectors.toSet());
	}

}
