// Stand-in for the host engine's org.solmerio.engine.index.shared.ArchitectureAssessmentInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

/** Stand-in for the engine's ArchitectureAssessmentInfo. */
public class ArchitectureAssessmentInfo {

	/** ArchitectureComponentInfo of ArchitectureAssessmentInfo. */
	public static class ArchitectureComponentInfo {
	}

	/** ArchitectureConstraintInfo of ArchitectureAssessmentInfo. */
	public static class ArchitectureConstraintInfo {
	}

	/** DependencyPolicyInfo of ArchitectureAssessmentInfo. */
	public static class DependencyPolicyInfo {
	}

	/** TypeDependencyInfo of ArchitectureAssessmentInfo. */
	public static class TypeDependencyInfo {
	}
}
