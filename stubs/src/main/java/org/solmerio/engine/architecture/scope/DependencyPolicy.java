// Stand-in for the host engine's org.solmerio.engine.architecture.scope.DependencyPolicy (not part of this program): only the members this program calls.
package org.solmerio.engine.architecture.scope;

import java.awt.Point;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EPolicyType;

/** A policy for the dependencies from a source to a target component, with the dependencies the assessment found. */
public class DependencyPolicy {

	/** The source component. */
	private final ComponentNode source;

	/** The target component. */
	private final ComponentNode target;

	/** The type of the policy. */
	private final EPolicyType type;

	/** The points of the drawn edge. */
	private final List<Point> points;

	/** The dependencies that are tolerated (for {@link EPolicyType#TOLERATE_EXPLICIT}). */
	private final Set<TypeDependency> toleratedDependencies;

	/** The dependencies governed by the policy (set by the assessment). */
	final Set<TypeDependency> typeDependencies = new LinkedHashSet<>();

	/** The assessment (set by the assessment). */
	EAssessmentType assessment = EAssessmentType.VALID;

	/** Creates the policy. */
	public DependencyPolicy(ComponentNode source, ComponentNode target, EPolicyType type, List<Point> points,
			Set<TypeDependency> toleratedDependencies) {
		this.source = source;
		this.target = target;
		this.type = type;
		this.points = points;
		this.toleratedDependencies = toleratedDependencies;
	}

	/** Returns the source component. */
	public ComponentNode getSource() {
		return source;
	}

	/** Returns the target component. */
	public ComponentNode getTarget() {
		return target;
	}

	/** Returns the type. */
	public EPolicyType getType() {
		return type;
	}

	/** Returns the points of the drawn edge. */
	public List<Point> getPoints() {
		return points;
	}

	/** Returns the tolerated dependencies. */
	public Set<TypeDependency> getToleratedDependencies() {
		return Collections.unmodifiableSet(toleratedDependencies);
	}

	/** Returns the dependencies governed by the policy. */
	public Set<TypeDependency> getTypeDependencies() {
		return Collections.unmodifiableSet(typeDependencies);
	}

	/** Returns the assessment. */
	public EAssessmentType getAssessment() {
		return assessment;
	}

	/** Returns whether the dependency violates the policy. */
	boolean isViolatedBy(TypeDependency dependency) {
		return type == EPolicyType.DENY
				|| (type == EPolicyType.TOLERATE_EXPLICIT && !toleratedDependencies.contains(dependency));
	}
}
