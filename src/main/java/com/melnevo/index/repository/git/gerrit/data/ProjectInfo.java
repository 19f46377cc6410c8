package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The REST model of a Gerrit project, see "ProjectInfo" in the Gerrit REST API documentation. Note: This is not the
 * complete model; it holds only the fields this program reads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectInfo {

	/** The URL-encoded project name. */
	@JsonProperty("id")
	public String id;
}
