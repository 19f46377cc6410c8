package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A user in GitLab. The model of this class is very reduced for now. */
public class GitLabProjectUser {

	/** The ID of the user. */
	@JsonProperty("id")
	private int id;

	/** The access level of the user. */
	@JsonProperty("access_level")
	private int accessLevel;

	/**
	 * GitLab's numeric access level; the connector compares it against 40, the maintainer level.
	 */
	public int getAccessLevel() {
		return accessLevel;
	}

	@Override
	public String toString() {
		return "GitLabProjectUser{" + "id=" + id + ", accessLevel=" + accessLevel + '}';
	}
}
