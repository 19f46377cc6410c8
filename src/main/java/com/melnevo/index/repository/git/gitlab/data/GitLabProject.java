package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents a single GitLab project.
 */
public class GitLabProject {

	/** The internal GitLab ID. */
	@JsonProperty("id")
	private int id;

	/** The URL to which a user can push to. */
	@JsonProperty("http_url_to_repo")
	private String httpUrlToRepo;

	/**
	 * This URL replaces the configured server URL for cloning once the connector is initialized.
	 */
	public String getHttpUrlToRepo() {
		return httpUrlToRepo;
	}

	@Override
	public String toString() {
		return "GitLabProject{" + "id=" + id + ", httpUrlToRepo='" + httpUrlToRepo + '\'' + '}';
	}
}
