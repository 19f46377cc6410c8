// Stand-in for the host engine's org.solmerio.engine.architecture.assessment.ArchitectureAnnotator (not part of this program): only the members this program calls.
package org.solmerio.engine.architecture.assessment;

/** Stand-in for the engine's ArchitectureAnnotator. */
public class ArchitectureAnnotator {
}
