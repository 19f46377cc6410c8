/*
 * Keeps a project's repository log entries and yields one comparison value per revision. The value
 * text lists the revision, commit, author, message and the counts of added, changed and deleted
 * files, one per line. Each revision is therefore compared as a single block of text.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.StringInstanceComparisonValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.RepositoryLogEntry;

/**
 * Project comparison contribution for repository activities.
 */
public class RepositoryActivityComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	private static final String REPOSITORY_LOG_ENTRIES_PROPERTY = "repositoryLogEntries";

	/** All repository log entries. */
	@JsonProperty(REPOSITORY_LOG_ENTRIES_PROPERTY)
	private final List<RepositoryLogEntry> repositoryLogEntries;

	/** Constructor. */
	@JsonCreator
	public RepositoryActivityComparisonContribution(@JsonProperty("contributor") String contributor,
			@JsonProperty("project") String project,
			@JsonProperty(REPOSITORY_LOG_ENTRIES_PROPERTY) List<RepositoryLogEntry> repositoryLogEntries) {
		super(contributor, project);
		// The entries are copied into a new list, so later changes to the caller's list do not
		// reach the snapshot.
		this.repositoryLogEntries = new ArrayList<>(repositoryLogEntries);
	}

	/**
	 * Returns a map representing all the repository log entries. Key is the
	 * revision and value is the string representation of the log entry.
	 */
	@Override
	public Map<String, StringInstanceComparisonValue> getValues() {
		HashMap<String, StringInstanceComparisonValue> result = new HashMap<>();
		for (RepositoryLogEntry repositoryLogEntry : repositoryLogEntries) {
			// The revision is the map key, so if two entries share a revision, the later one
			// replaces the earlier.
			String key = repositoryLogEntry.getRevision();
			result.put(key, formatLogEntry(key, repositoryLogEntry));
		}
		return result;
	}

	/**
	 * Builds seven lines, each "Label: value" ending in a newline, for example starting "Revision:
	 * r1\nCommit: ...". The key is passed separately and equals the revision when called from
	 * getValues.
	 */
	private static StringInstanceComparisonValue formatLogEntry(String key, RepositoryLogEntry log) {
		StringBuilder sb = new StringBuilder();
		sb.append("Revision: ").append(log.getRevision()).append("\n");
		sb.append("Commit: ").append(log.getCommit()).append("\n");
		sb.append("Author: ").append(log.getAuthor()).append("\n");
		sb.append("Message: ").append(log.getMessage()).append("\n");
		sb.append("Added: ").append(log.getNumAddedFiles()).append("\n");
		sb.append("Changed: ").append(log.getNumChangedFiles()).append("\n");
		sb.append("Deleted: ").append(log.getNumDeletedFiles()).append("\n");

		return new StringInstanceComparisonValue(key, sb.toString());
	}

}
