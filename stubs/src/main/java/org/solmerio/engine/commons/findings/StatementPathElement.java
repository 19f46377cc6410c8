// Stand-in for the host engine's org.solmerio.engine.commons.findings.StatementPathElement (not part of this program): only the members this program calls.
package org.solmerio.engine.commons.findings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/**
 * A step of the statement path of a finding (e.g. of a data flow finding): its location, a description and the
 * indexes of the steps that come before it.
 */
public class StatementPathElement implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The location of the step. */
	private ElementLocation location;

	/** The description of the step. */
	private final String description;

	/** The indexes (in the statement path) of the steps before this one. */
	private final List<Integer> predecessorPathElements;

	/** Creates the step. */
	public StatementPathElement(ElementLocation location, String description, List<Integer> predecessorPathElements) {
		this.location = location;
		this.description = description;
		this.predecessorPathElements = new ArrayList<>(predecessorPathElements);
	}

	/** Returns the location of the step. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Sets the location of the step. */
	public void setLocation(ElementLocation location) {
		this.location = location;
	}

	/** Returns the description of the step. */
	public String getDescription() {
		return description;
	}

	/** Returns the indexes (in the statement path) of the steps before this one. */
	public List<Integer> getPredecessorPathElements() {
		return predecessorPathElements;
	}
}
