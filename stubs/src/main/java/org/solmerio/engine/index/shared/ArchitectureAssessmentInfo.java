// Stand-in for the host engine's org.solmerio.engine.index.shared.ArchitectureAssessmentInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EPolicyType;

/** The result of assessing an architecture, as stored in the index and shown to users. */
public class ArchitectureAssessmentInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The root component. */
	private final ArchitectureComponentInfo component;

	/** The types matching no component. */
	private final Set<String> orphans;

	/** Whether the architecture maps files instead of types. */
	private final boolean fileBased;

	/** Which findings are created. */
	private final EFindingCreationType findingCreation;

	/** The readable names of the languages of the project the assessment does not support. */
	private final Set<String> unsupportedLanguages;

	/** The policies. */
	private final List<DependencyPolicyInfo> policies = new ArrayList<>();

	/** The constraints. */
	private final List<ArchitectureConstraintInfo> constraints = new ArrayList<>();

	/** Who created and last modified the architecture, if known. */
	private String creationModificationInfo;

	/** Creates the info. */
	public ArchitectureAssessmentInfo(ArchitectureComponentInfo component, Set<String> orphans, boolean fileBased,
			EFindingCreationType findingCreation, Set<String> unsupportedLanguages) {
		this.component = component;
		this.orphans = new TreeSet<>(orphans);
		this.fileBased = fileBased;
		this.findingCreation = findingCreation;
		this.unsupportedLanguages = new TreeSet<>(unsupportedLanguages);
	}

	/** Returns the root component. */
	public ArchitectureComponentInfo getComponent() {
		return component;
	}

	/** Adds a policy. */
	public void addPolicy(DependencyPolicyInfo policy) {
		policies.add(policy);
	}

	/** Adds a constraint. */
	public void addConstraint(ArchitectureConstraintInfo constraint) {
		constraints.add(constraint);
	}

	/** Sets who created and last modified the architecture. */
	public void setCreationModificationInfo(String creationModificationInfo) {
		this.creationModificationInfo = creationModificationInfo;
	}

	/** A component with the types it matched (and the files of these types) and its sub-components. */
	public static class ArchitectureComponentInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The name. */
		private final String name;

		/** The position in the drawing. */
		private final Point position;

		/** The size in the drawing. */
		private final Dimension dimension;

		/** The matched types, mapped to their files. */
		private final Map<String, String> matchedTypes;

		/** The stereotype. */
		private final String stereotype;

		/** Warnings about types also matching other components. */
		private final List<String> overlapWarnings;

		/** Include patterns matching no type. */
		private final List<String> redundantIncludePatterns;

		/** The number of matched types. */
		private final int numberOfMatches;

		/** The sub-components. */
		private final List<ArchitectureComponentInfo> subComponents = new ArrayList<>();

		/** Creates the component info. */
		public ArchitectureComponentInfo(String name, Point position, Dimension dimension,
				Map<String, String> matchedTypes, String stereotype, List<String> overlapWarnings,
				List<String> redundantIncludePatterns, int numberOfMatches) {
			this.name = name;
			this.position = position;
			this.dimension = dimension;
			this.matchedTypes = new TreeMap<>(matchedTypes);
			this.stereotype = stereotype;
			this.overlapWarnings = new ArrayList<>(overlapWarnings);
			this.redundantIncludePatterns = new ArrayList<>(redundantIncludePatterns);
			this.numberOfMatches = numberOfMatches;
		}

		/** Returns the name. */
		public String getName() {
			return name;
		}

		/** Returns the matched types, mapped to their files. */
		public Map<String, String> getMatchedTypes() {
			return Collections.unmodifiableMap(matchedTypes);
		}

		/** Returns the sub-components. */
		public List<ArchitectureComponentInfo> getSubComponents() {
			return Collections.unmodifiableList(subComponents);
		}

		/** Adds a sub-component. */
		public void addSubComponent(ArchitectureComponentInfo subComponent) {
			subComponents.add(subComponent);
		}
	}

	/** A constraint with the number of dependencies violating it. */
	public static class ArchitectureConstraintInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The source pattern. */
		private final String sourcePattern;

		/** The target pattern. */
		private final String targetPattern;

		/** The number of violating dependencies. */
		private final int violations;

		/** Creates the constraint info. */
		public ArchitectureConstraintInfo(String sourcePattern, String targetPattern, int violations) {
			this.sourcePattern = sourcePattern;
			this.targetPattern = targetPattern;
			this.violations = violations;
		}
	}

	/** A policy between two components with its assessment and the dependencies it governs. */
	public static class DependencyPolicyInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The source component. */
		private final String source;

		/** The target component. */
		private final String target;

		/** The type. */
		private final EPolicyType type;

		/** The assessment. */
		private final EAssessmentType assessment;

		/** The points of the drawn edge. */
		private final List<Point> points;

		/** The dependencies governed by the policy. */
		private final List<TypeDependencyInfo> dependencies = new ArrayList<>();

		/** The dependencies tolerated by the policy. */
		private final List<TypeDependencyInfo> toleratedDependencies = new ArrayList<>();

		/** Creates the policy info. */
		public DependencyPolicyInfo(String source, String target, EPolicyType type, EAssessmentType assessment,
				List<Point> points) {
			this.source = source;
			this.target = target;
			this.type = type;
			this.assessment = assessment;
			this.points = new ArrayList<>(points);
		}

		/** Adds a governed dependency. */
		public void addDependency(TypeDependencyInfo dependency) {
			dependencies.add(dependency);
		}

		/** Adds a tolerated dependency. */
		public void addToleratedDependency(TypeDependencyInfo dependency) {
			toleratedDependencies.add(dependency);
		}
	}

	/** A dependency between two types, with the files of the types. */
	public static class TypeDependencyInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The source type. */
		private final String source;

		/** The target type. */
		private final String target;

		/** The file of the source type. */
		private final String sourceFile;

		/** The file of the target type. */
		private final String targetFile;

		/** Creates the dependency info. */
		public TypeDependencyInfo(String source, String target, String sourceFile, String targetFile) {
			this.source = source;
			this.target = target;
			this.sourceFile = sourceFile;
			this.targetFile = targetFile;
		}
	}
}
