package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A Jira project as returned by the Jira REST API: its key and name. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraProject {

	/**
	 * Unknown properties are ignored; a key or name absent in the JSON stays null.
	 */
	@JsonProperty("key")
	private String key;

	@JsonProperty("name")
	private String name;

	/** Returns the key of the project, e.g. "TS". */
	public String getKey() {
		return key;
	}

	/** Returns the name of the project. */
	public String getName() {
		return name;
	}
}
