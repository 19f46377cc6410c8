// Stand-in for the host engine's org.solmerio.engine.architecture.assessment.ArchitectureAssessor (not part of this program): only the members this program calls.
package org.solmerio.engine.architecture.assessment;

import org.solmerio.lib.commons.collections.ListMap;

/** Holds the result of an architecture annotation beyond what the architecture itself records. */
public class ArchitectureAssessor {

	/** Warnings about types matching several components, by component name. */
	ListMap<String, String> componentOverlapWarnings = new ListMap<>();

	/** Returns the warnings about types matching several components, by component name. */
	public ListMap<String, String> getComponentOverlapWarnings() {
		return componentOverlapWarnings;
	}
}
