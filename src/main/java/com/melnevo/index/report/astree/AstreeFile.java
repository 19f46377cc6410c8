package com.melnevo.index.report.astree;

/** A file named in an Astree report (by its id). */
public class AstreeFile {

	/** The id of the file in the report. */
	private final String id;

	/** The name (path) of the file. */
	private final String name;

	/** Constructor. */
	public AstreeFile(String id, String name) {
		// The id is what AstreeLocation.getFileId refers to. Nothing here checks the id or the
		// name.
		this.id = id;
		this.name = name;
	}

	/** Returns the id of the file in the report. */
	public String getId() {
		return id;
	}

	/** Returns the name (path) of the file. */
	public String getName() {
		return name;
	}
}
