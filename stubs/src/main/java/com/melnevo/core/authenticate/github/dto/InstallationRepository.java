// Stand-in for the host engine's com.melnevo.core.authenticate.github.dto.InstallationRepository (not part of this program): only the members this program calls.
package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A repository a GitHub app installation may access (as listed by {@code GET /installation/repositories}). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstallationRepository {

	/** The name of the repository (without owner). */
	@JsonProperty("name")
	private String name;

	/** The URL to clone the repository from. */
	@JsonProperty("clone_url")
	private String cloneUrl;

	/** The URL of the repository's web page. */
	@JsonProperty("html_url")
	private String htmlUrl;

	/** Returns the name of the repository (without owner). */
	public String getName() {
		return name;
	}

	/** Returns the URL to clone the repository from. */
	public String getCloneUrl() {
		return cloneUrl;
	}

	/** Returns the URL of the repository's web page. */
	public String getHtmlUrl() {
		return htmlUrl;
	}
}
