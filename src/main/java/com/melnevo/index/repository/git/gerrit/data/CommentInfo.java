package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Interface of the Gerrit comment info data model, which describes a comment or change message of a Gerrit change. Note: This is not the complete model; it holds only the
 * fields this program reads, which are none, so all fields of the response are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommentInfo {
	// no fields read
}
