// Stand-in for the host engine's org.solmerio.engine.controlflowgraph.Condition (not part of this program): only the members this program calls.
package org.solmerio.engine.controlflowgraph;

import java.util.Collections;
import java.util.List;

/** The condition of a branching statement. */
public class Condition {

	/** The variables the condition compares with null. */
	private final List<String> nullCheckedVariables;

	/** Constructor. */
	public Condition(List<String> nullCheckedVariables) {
		this.nullCheckedVariables = Collections.unmodifiableList(nullCheckedVariables);
	}

	/** Returns the variables the condition compares with null. */
	public List<String> getNullCheckedVariables() {
		return nullCheckedVariables;
	}
}
