/*
 * Carries one project's repository log entries and turns them into a map from revision to a
 * readable text block, so that the entries can be compared revision by revision.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.RepositoryLogEntry;

/** Holds the repository log entries of a project for an {@link org.solmerio.engine.index.repository.RepositoryLogIndex}. */
public class RepositoryActivityComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The JSON property name is shared by the field annotation and the creator parameter, so that
	 * writing and reading use the same key.
	 */
	private static final String REPOSITORY_LOG_ENTRIES_PROPERTY = "repositoryLogEntries";

	@JsonProperty(REPOSITORY_LOG_ENTRIES_PROPERTY)
	private final List<RepositoryLogEntry> repositoryLogEntries;

	@JsonCreator
	public RepositoryActivityComparisonContribution(
			@JsonProperty("contributor") String contributor,
			@JsonProperty("project") String project,
			@JsonProperty(REPOSITORY_LOG_ENTRIES_PROPERTY) List<RepositoryLogEntry> repositoryLogEntries) {
		super(contributor, project);
		// The entries are copied into a new list, so later changes to the caller's list do not
		// reach this object; a null list makes the copy throw a NullPointerException.
		this.repositoryLogEntries = new ArrayList<>(repositoryLogEntries);
	}

	@Override
	public Map<String, String> getValues() {
		HashMap<String, String> result = new HashMap<>();
		// Each revision becomes one key, so two entries with the same revision collapse to the one
		// put last.
		for (RepositoryLogEntry repositoryLogEntry : repositoryLogEntries) {
			result.put(repositoryLogEntry.getRevision(), formatLogEntry(repositoryLogEntry));
		}
		return result;
	}

	/**
	 * Writes one labelled line per field, each ending in a newline, covering the commit, author,
	 * message and the added, changed and deleted file counts.
	 */
	private static String formatLogEntry(RepositoryLogEntry log) {
		StringBuilder sb = new StringBuilder();
		sb.append("Revision: ").append(log.getRevision()).append("\n");
		sb.append("Commit: ").append(log.getCommit()).append("\n");
		sb.append("Author: ").append(log.getAuthor()).append("\n");
		sb.append("Message: ").append(log.getMessage()).append("\n");
		sb.append("Added: ").append(log.getNumAddedFiles()).append("\n");
		sb.append("Changed: ").append(log.getNumChangedFiles()).append("\n");
		sb.append("Deleted: ").append(log.getNumDeletedFiles()).append("\n");
		return sb.toString();
	}
}
