package com.melnevo.index.report.coverage;

import org.solmerio.engine.index.resource.TokenElementIndex;

/**
 * Decides whether a candidate path in the project is a plausible match for a path from a report. This base accepts
 * every candidate; subclasses check the candidate's content against what the report says about the file.
 */
public class PathMatchingPlausibilityCheck {

	/** The index of the project's elements, to read the content of candidates. */
	protected final TokenElementIndex tokenElementIndex;

	/** Constructor. */
	public PathMatchingPlausibilityCheck(TokenElementIndex tokenElementIndex) {
		// Subclasses read the candidate's text from this index.
		this.tokenElementIndex = tokenElementIndex;
	}

	/**
	 * Returns whether the candidate (a uniform path in the project) is a plausible match for the argument (the path
	 * from the report).
	 */
	public boolean check(String candidate, String argument) {
		// The base never rejects, so matching rests on the path alone.
		return true;
	}
}
