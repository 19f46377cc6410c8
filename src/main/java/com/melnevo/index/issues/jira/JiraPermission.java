package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A permission of the current user as returned by the Jira REST API ("mypermissions"). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraPermission {

	/**
	 * If absent in the JSON, it keeps the Java default false.
	 */
	@JsonProperty("havePermission")
	private boolean havePermission;

	/** Returns whether the user has the permission. */
	public boolean isHavePermission() {
		return havePermission;
	}
}
