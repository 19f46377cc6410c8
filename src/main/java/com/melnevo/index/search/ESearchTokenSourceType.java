package com.melnevo.index.search;

/** The kinds of sources a {@link SearchToken} can come from. */
public enum ESearchTokenSourceType {

	/** A commit message; the source id is the commit's JSON form. */
	COMMIT,

	/** An issue's id, subject or description; the source id is the issue id. */
	ISSUE,

	/** Code of a file; the source id is its uniform path. */
	CODE,

	/** The name of a file; the source id is its uniform path. */
	PATH
}
