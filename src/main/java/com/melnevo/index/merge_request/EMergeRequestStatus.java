package com.melnevo.index.merge_request;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The possible states of a merge request. */
@ExportToTypeScript
public enum EMergeRequestStatus {

	/** An open merge request. */
	OPEN,

	/** A merged merge request. */
	MERGED,

	/** Another status, such as 'declined' or 'closed'. */
	OTHER;

}
