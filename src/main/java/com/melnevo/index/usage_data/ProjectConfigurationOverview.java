package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

/** Fragment containing the number of projects and the languages, repositories and issue trackers they use. */
public class ProjectConfigurationOverview {

	/**
	 * Fixed at construction and independent of the three sets below, which may stay empty even
	 * when the count is positive.
	 */
	@JsonProperty("projectCount")
	private final int projectCount;

	/**
	 * EnumSet drops duplicates and iterates in enum declaration order, so the JSON array order
	 * does not depend on the order in which languages are added.
	 */
	@JsonProperty("languages")
	private final Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	@JsonProperty("repositories")
	private final Set<ERepositoryConnector> repositories = EnumSet.noneOf(ERepositoryConnector.class);

	@JsonProperty("issueTrackers")
	private final Set<EIssueTracker> issueTrackers = EnumSet.noneOf(EIssueTracker.class);

	/**
	 * The sets start empty and are filled through the getters, which return the live sets.
	 */
	public ProjectConfigurationOverview(int projectCount) {
		this.projectCount = projectCount;
	}

	/** Returns the (modifiable) set of languages used by the projects' analysis profiles. */
	public Set<ELanguage> getLanguages() {
		return languages;
	}

	/** Returns the (modifiable) set of repository connectors used by the projects. */
	public Set<ERepositoryConnector> getRepositories() {
		return repositories;
	}

	/** Returns the (modifiable) set of issue trackers used by the projects. */
	public Set<EIssueTracker> getIssueTrackers() {
		return issueTrackers;
	}
}
