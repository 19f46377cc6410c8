package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A user in GitLab, as the "user" endpoint returns the current one. The model of this class is very reduced. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitLabUser {

	/** The ID of the user. */
	@JsonProperty("id")
	private int id;

	/** The ID of the user. */
	public int getId() {
		// 0 when the response has no "id" field.
		return id;
	}
}
