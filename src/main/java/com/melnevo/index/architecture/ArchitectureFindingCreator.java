package com.melnevo.index.architecture;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.Constraint;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Creates architecture findings for an assessed architecture. Each violating
 * dependency generates
 * one finding, which is added to the source resource of the dependency and
 * shows the actual
 * violation. Findings are created for each source file which contains each
 * source type of a violating type dependency.
 *
 * Note that architecture findings are element-based.
 */
public class ArchitectureFindingCreator {

	/**
	 * Name of the property which describes the target element of the dependency
	 * violation
	 */
	public static final String DEPENDENCY_VIOLATION_TARGET_FINDING_PROPERTY_KEY = "architecture-dependency-violation-target";

	/** Name of the property which describes the source element of the dependency violation */
	public static final String DEPENDENCY_VIOLATION_SOURCE_FINDING_PROPERTY_KEY = "architecture-dependency-violation-source";

	/** Property key for architecture. */
	private static final String ARCHITECTURE_PROPERTY_KEY = "architecture";

	/** The category of the findings. */
	public static final String FINDING_CATEGORY_NAME = "Architecture Conformance";

	/** The group of the newly created findings. */
	public static final String FINDING_GROUP_NAME = "Architecture violation";

	/** The assessed architecture. */
	private final ArchitectureDefinition assessedArchitecture;

	/**
	 * A mapping from type ids to file ids.
	 */
	private final ITypeToFileLookup typeToFileLookup;

	/**
	 * The locations of the dependencies, per source type and target type.
	 */
	private final Map<String, ListMap<String, ElementLocation>> dependencies;

	/**
	 * Creates a new FindingCreator.
	 * 
	 * @param assessedArchitecture
	 *            the assessed Architecture. Must already be assessed wrt
	 *            dependency policies.
	 * @param typeToFileLookup
	 *            a lookup which maps from types to files.
	 * @param dependencies
	 *            the dependencies in the code.
	 */
	public ArchitectureFindingCreator(ArchitectureDefinition assessedArchitecture,
			ITypeToFileLookup typeToFileLookup, Map<String, ListMap<String, ElementLocation>> dependencies) {
		this.assessedArchitecture = assessedArchitecture;
		this.typeToFileLookup = typeToFileLookup;
		this.dependencies = dependencies;
	}

	/**
	 * Returns the {@link IndexFinding} instances in a format suitable for
	 * using with a {@link org.solmerio.engine.index.findings.FindingsIndex}. One
	 * finding per source file for each violating dependency. The findings are
	 * already assigned to the correct source resource.
	 */
	public SetMap<String, IndexFinding> createFindings() {
		SetMap<String, IndexFinding> findings = new SetMap<>();

		// With finding creation switched off, an empty map is returned and neither policies nor
		// constraints produce findings.
		if (assessedArchitecture.getFindingCreation() == EFindingCreationType.NONE) {
			return findings;
		}

		// Only policies assessed as invalid yield findings; valid or other assessments are
		// skipped.
		for (DependencyPolicy policy : assessedArchitecture.getSortedPolicies()) {
			if (policy.getAssessment() == EAssessmentType.INVALID) {
				createFindings(policy, findings);
			}
		}

		// Constraint findings are added to the same map after policy findings, so one file can
		// hold both kinds.
		createFindingsForConstraints(findings);
		return findings;
	}

	private void createFindingsForConstraints(SetMap<String, IndexFinding> findings) {
		for (Constraint constraint : assessedArchitecture.getConstraints()) {
			for (TypeDependency violation : constraint.getViolatingDependencies()) {
				createConstraintViolationFinding(violation, constraint, findings);
			}
		}
	}

	/** Creates a finding for the given constraint violation. */
	private void createConstraintViolationFinding(TypeDependency violation, Constraint constraint,
			SetMap<String, IndexFinding> findings) {
		String message = "Type depends on `" + violation.getTarget() + "`. "
				+ "This violates the architecture constraint `" + constraint.toString() + "` in `"
				+ assessedArchitecture.getName() + "`";

		createAndAddFindingForDependency(message, violation, findings);
	}

	/** Creates findings for the violations in the given policy. */
	private void createFindings(DependencyPolicy policy, SetMap<String, IndexFinding> findings) {
		for (TypeDependency dependency : policy.getTypeDependencies()) {
			// Under an explicit-tolerate policy, a dependency listed as tolerated produces no
			// finding even though the policy is invalid.
			if (isToleratedViolation(policy, dependency)) {
				continue;
			}
			String target = dependency.getTarget();
			String architecture = assessedArchitecture.getName();
			String message = "Type depends on `" + target + "`. " + "This violates the architecture specification in `"
					+ architecture + "`";

			createAndAddFindingForDependency(message, dependency, findings);
		}
	}

	/** Creates and adds a finding for the source type or file of the given dependency */
	private void createAndAddFindingForDependency(String message, TypeDependency violatingDependency,
			SetMap<String, IndexFinding> findings) {
		String source = violatingDependency.getSource();
		// In a file-based architecture the source already is a path, so the finding goes on it
		// directly.
		if (assessedArchitecture.isFileBased()) {
			createAndAddFinding(source, message, violatingDependency, findings);
		} else {
			// A type declared in several files gets one finding per file; a type with no known
			// file gets none.
			List<String> files = typeToFileLookup.getFilesForType(source);
			for (String file : files) {
				createAndAddFinding(file, message, violatingDependency, findings);
			}
		}
	}

	/**
	 * Creates a finding for the given file and violation and adds it to the
	 * given findings map.
	 */
	private void createAndAddFinding(String uniformPath, String message, TypeDependency violatingDependency,
			SetMap<String, IndexFinding> findings) {
		// Findings are keyed by uniform path and cover the whole element, since start and end
		// element are both the path.
		findings.add(uniformPath, createFinding(message, new ElementLocation(uniformPath, uniformPath),
				violatingDependency));
	}

	/** Creates a non-local finding with the given location and message */
	private IndexFinding createFinding(String message, ElementLocation location, TypeDependency violatingDependency) {
		IndexFinding finding = new IndexFinding(FINDING_GROUP_NAME, FINDING_CATEGORY_NAME, message, location);
		setFindingProperties(finding, violatingDependency);
		// Every recorded location of this source-target pair becomes a secondary location of the
		// finding.
		adoptDependencyLocations(violatingDependency.getSource(), violatingDependency.getTarget(), finding);
		return finding;
	}

	/**
	 * Sets properties in a finding
	 */
	private void setFindingProperties(IndexFinding finding, TypeDependency violatingDependency) {
		finding.setProperty(DEPENDENCY_VIOLATION_TARGET_FINDING_PROPERTY_KEY,
				violatingDependency.getTarget());
		finding.setProperty(DEPENDENCY_VIOLATION_SOURCE_FINDING_PROPERTY_KEY,
				violatingDependency.getSource());
		finding.setProperty(ARCHITECTURE_PROPERTY_KEY, assessedArchitecture.getId());
	}

	/**
	 * Checks if the given dependency violation is tolerated and can be
	 * skipped.
	 */
	private static boolean isToleratedViolation(DependencyPolicy policy, TypeDependency dependency) {
		// The lookup builds a new dependency from source and target only, relying on
		// TypeDependency equality over those two values.
		return policy.getType() == EPolicyType.TOLERATE_EXPLICIT
				&& policy.getToleratedDependencies().contains(
						new TypeDependency(dependency.getSource(), dependency.getTarget()));
	}

	/** Adds all dependency locations to the given finding. */
	private void adoptDependencyLocations(String source, String target, IndexFinding finding) {
		// Requires the dependency map to hold an entry for every violating source; a missing
		// source makes get return null here.
		for (ElementLocation dependencyLocation : dependencies.get(source).getCollection(target)) {
			finding.addSecondaryLocation(dependencyLocation);
		}
	}
}
