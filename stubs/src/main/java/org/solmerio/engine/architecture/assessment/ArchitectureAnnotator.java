// Stand-in for the host engine's org.solmerio.engine.architecture.assessment.ArchitectureAnnotator (not part of this program): only the members this program calls.
package org.solmerio.engine.architecture.assessment;

import java.util.Map;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.ListMap;

/** Annotates an architecture with the types of a project and their dependencies (see {@link ArchitectureDefinition#annotate}). */
public class ArchitectureAnnotator {

	/** The architecture. */
	private final ArchitectureDefinition architecture;

	/** The types (or files) and their dependencies. */
	private final Map<String, ListMap<String, ElementLocation>> scope;

	/** The assessor holding the result. */
	private final ArchitectureAssessor assessor = new ArchitectureAssessor();

	/** Creates the annotator for the architecture and the types (or files) with their dependencies. */
	public ArchitectureAnnotator(ArchitectureDefinition architecture, Map<String, ListMap<String, ElementLocation>> scope) {
		this.architecture = architecture;
		this.scope = scope;
	}

	/** Annotates and assesses the architecture, using the lookup from types to the files that declare them. */
	public void annotateArchitectureWithResult(ListMap<String, String> typeToFiles) throws SolmeRioException {
		assessor.componentOverlapWarnings = architecture.annotate(scope, typeToFiles);
	}

	/** Returns the assessor holding the result of the annotation. */
	public ArchitectureAssessor getAssessor() {
		return assessor;
	}
}
