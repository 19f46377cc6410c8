// Stand-in for the host engine's org.solmerio.engine.architecture.scope.Constraint (not part of this program): only the members this program calls.
package org.solmerio.engine.architecture.scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;

/** Forbids dependencies of the types matching the source pattern on types matching the target pattern. */
public class Constraint {

	/** The source pattern. */
	private final String sourcePattern;

	/** The target pattern. */
	private final String targetPattern;

	/** The dependencies violating the constraint (set by the assessment). */
	final Set<TypeDependency> violatingDependencies = new LinkedHashSet<>();

	/** Creates the constraint. */
	public Constraint(String sourcePattern, String targetPattern) {
		this.sourcePattern = sourcePattern;
		this.targetPattern = targetPattern;
	}

	/** Returns the source pattern. */
	public String getSourcePattern() {
		return sourcePattern;
	}

	/** Returns the target pattern. */
	public String getTargetPattern() {
		return targetPattern;
	}

	/** Returns the dependencies violating the constraint. */
	public Set<TypeDependency> getViolatingDependencies() {
		return Collections.unmodifiableSet(violatingDependencies);
	}

	/** Returns whether the dependency violates the constraint. */
	boolean isViolatedBy(TypeDependency dependency) {
		return dependency.getSource().matches(sourcePattern) && dependency.getTarget().matches(targetPattern);
	}

	@Override
	public String toString() {
		return sourcePattern + " must not depend on " + targetPattern;
	}
}
