// Stand-in for the host engine's org.solmerio.engine.architecture.assessment.ArchitectureAssessor (not part of this program): only the members this program calls.
package org.solmerio.engine.architecture.assessment;

/** Stand-in for the engine's ArchitectureAssessor. */
public class ArchitectureAssessor {
}
