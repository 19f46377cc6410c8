package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Interface of the Gerrit review info data model, which describes the result of uploading a review to Gerrit. Note: This is not the complete model; it holds only the
 * fields this program reads, which are none, so all fields of the response are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReviewInfo {
	// no fields read
}
