package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The REST model of the state of a review label of a change, see "LabelInfo" in the Gerrit REST API documentation.
 * Note: This is not the complete model; it holds only the fields this program reads, which are none, so all fields of
 * the response are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LabelInfo {
	// no fields read
}
