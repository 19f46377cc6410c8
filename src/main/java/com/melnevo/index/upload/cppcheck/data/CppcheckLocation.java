package com.melnevo.index.upload.cppcheck.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/** A location of a Cppcheck error: a file and a line in it. */
@XStreamAlias("location")
public class CppcheckLocation {

	/** The path of the file, as given in the report. */
	@XStreamAsAttribute
	private String file;

	/** The line in the file (1-based). */
	@XStreamAsAttribute
	private int line;

	/** Getter. */
	public String getFile() {
		return file;
	}

	/** Getter. */
	public int getLine() {
		// Stays 0 when the report gives no line, since int fields default to 0.
		return line;
	}
}
