package com.melnevo.index.upload.cppcheck.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

/** The content of a Cppcheck XML report (format version 2): the list of errors. */
@XStreamAlias("results")
public class CppcheckResults {

	/** The errors of the report. */
	@XStreamAlias("errors")
	private List<CppcheckError> errors = new ArrayList<>();

	/** Getter. */
	public List<CppcheckError> getErrors() {
		// The live list is returned, so errors added to it become part of these results.
		return errors;
	}
}
