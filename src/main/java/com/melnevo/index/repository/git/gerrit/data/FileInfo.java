package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Interface of the Gerrit file info data model, which describes a file changed in a Gerrit revision; callers use only the file paths, which are the keys of the map that holds these infos. Note: This is not the complete model; it holds only the
 * fields this program reads, which are none, so all fields of the response are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileInfo {
	// no fields read
}
