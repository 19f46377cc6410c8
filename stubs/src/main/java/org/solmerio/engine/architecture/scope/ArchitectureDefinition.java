// Stand-in for the host engine's org.solmerio.engine.architecture.scope.ArchitectureDefinition (not part of this program): only the members this program calls.
package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An architecture: the root component (named like the architecture) with the component tree, the dependency policies
 * between components and the constraints. {@link #annotate} assigns the types (or, for file based architectures, the
 * files) of a project to the components and assesses the policies and constraints.
 */
public class ArchitectureDefinition extends ComponentNode {

	/** How many overlap warnings {@link #getOverlapComponentWarningsTruncated} keeps. */
	private static final int MAX_OVERLAP_WARNINGS = 10;

	/** The uniform path of the architecture file. */
	private final String id;

	/** Whether the architecture maps files instead of types. */
	private final boolean fileBased;

	/** Which findings are created for the architecture. */
	private final EFindingCreationType findingCreation;

	/** The pattern of the paths the architecture is about (empty for all). */
	private final String scopeIncludePattern;

	/** The pattern of the paths excluded from the scope (empty for none). */
	private final String scopeExcludePattern;

	/** Who created and last modified the architecture, if known. */
	private final String creationAndModificationInfo;

	/** The policies, those of the file first. */
	final List<DependencyPolicy> policies = new ArrayList<>();

	/** The number of policies given in the file (the others were added by the assessment for undeclared edges). */
	int declaredPolicies;

	/** The constraints. */
	final List<Constraint> constraints = new ArrayList<>();

	/** The types matching no component (set by the annotation). */
	private final Set<String> orphans = new TreeSet<>();

	/** Warnings about types matching several components, by component name (set by the annotation). */
	private ListMap<String, String> overlapWarnings = new ListMap<>();

	/** Include patterns matching no type, by component (set by the annotation). */
	private final ListMap<ComponentNode, String> redundantIncludePatterns = new ListMap<>();

	/** Creates the architecture. */
	public ArchitectureDefinition(String id, String name, boolean fileBased, EFindingCreationType findingCreation,
			String scopeIncludePattern, String scopeExcludePattern, String creationAndModificationInfo) {
		super(name, "", "", new Point(0, 0), new Dimension(0, 0));
		this.id = id;
		this.fileBased = fileBased;
		this.findingCreation = findingCreation;
		this.scopeIncludePattern = scopeIncludePattern;
		this.scopeExcludePattern = scopeExcludePattern;
		this.creationAndModificationInfo = creationAndModificationInfo;
	}

	/** Returns the uniform path of the architecture file. */
	public String getId() {
		return id;
	}

	/** Returns whether the architecture maps files instead of types. */
	public boolean isFileBased() {
		return fileBased;
	}

	/** Returns which findings are created. */
	public EFindingCreationType getFindingCreation() {
		return findingCreation;
	}

	/** Returns the pattern of the paths the architecture is about (empty for all). */
	public String getScopeIncludePattern() {
		return scopeIncludePattern;
	}

	/** Returns the pattern of the paths excluded from the scope (empty for none). */
	public String getScopeExcludePattern() {
		return scopeExcludePattern;
	}

	/** Returns who created and last modified the architecture, if known. */
	public String getCreationAndModificationInfo() {
		return creationAndModificationInfo;
	}

	/** Returns the policies, sorted by source and target component. */
	public List<DependencyPolicy> getSortedPolicies() {
		List<DependencyPolicy> sorted = new ArrayList<>(policies);
		sorted.sort(Comparator.comparing((DependencyPolicy policy) -> policy.getSource().getName())
				.thenComparing(policy -> policy.getTarget().getName()));
		return sorted;
	}

	/** Returns the constraints. */
	public List<Constraint> getConstraints() {
		return Collections.unmodifiableList(constraints);
	}

	/** Returns the types matching no component. */
	public Set<String> getOrphans() {
		return Collections.unmodifiableSet(orphans);
	}

	/** Returns all components below the root, parents before their sub-components. */
	public List<ComponentNode> getAllComponents() {
		List<ComponentNode> result = new ArrayList<>();
		collect(this, result);
		result.remove(this);
		return result;
	}

	private static void collect(ComponentNode component, List<ComponentNode> result) {
		result.add(component);
		for (ComponentNode sub : component.getSubComponents()) {
			collect(sub, result);
		}
	}

	/** Returns the number of types the component matched. */
	public int getNumberOfMatches(ComponentNode component) {
		return component.getMatchedTypes().size();
	}

	/** Returns the warnings about types the component shares with other components. */
	public List<String> getOverlapComponentsWarnings(ComponentNode component) {
		return overlapWarnings.getCollectionOrEmpty(component.getName());
	}

	/** Returns the include patterns of the component that matched no type. */
	public List<String> getRedundantIncludePatterns(ComponentNode component) {
		return redundantIncludePatterns.getCollectionOrEmpty(component);
	}

	/** Returns the first overlap warnings of the component, followed by a count of the omitted ones. */
	public static List<String> getOverlapComponentWarningsTruncated(String component,
			ListMap<String, String> warnings) {
		List<String> all = warnings.getCollectionOrEmpty(component);
		if (all.size() <= MAX_OVERLAP_WARNINGS) {
			return all;
		}
		List<String> truncated = new ArrayList<>(all.subList(0, MAX_OVERLAP_WARNINGS));
		truncated.add("... and " + (all.size() - MAX_OVERLAP_WARNINGS) + " more");
		return truncated;
	}

	/**
	 * Assigns the types (keys of the scope) to the innermost component whose code mapping matches them, collects the
	 * orphans (types of the project, i.e. known to the type to files lookup, that match no component), and assesses
	 * the dependencies (values of the scope) against the policies and constraints. A dependency between two components
	 * without a policy gets an undeclared, denying one. Returns the overlap warnings by component name.
	 */
	public ListMap<String, String> annotate(Map<String, ListMap<String, ElementLocation>> scope,
			ListMap<String, String> typeToFiles) {
		List<ComponentNode> components = getAllComponents();
		components.forEach(component -> component.matchedTypes.clear());
		orphans.clear();
		redundantIncludePatterns.clear();
		overlapWarnings = new ListMap<>();
		policies.subList(declaredPolicies, policies.size()).clear();
		for (DependencyPolicy policy : policies) {
			policy.typeDependencies.clear();
			policy.assessment = EAssessmentType.VALID;
		}
		constraints.forEach(constraint -> constraint.violatingDependencies.clear());

		Set<String> knownFiles = new TreeSet<>(typeToFiles.getValues());
		Map<String, ComponentNode> componentOfType = new HashMap<>();
		for (String type : scope.keySet()) {
			List<ComponentNode> matching = new ArrayList<>();
			for (ComponentNode component : components) {
				if (component.matches(type)) {
					matching.add(component);
				}
			}
			matching.removeIf(component -> matching.stream().anyMatch(other -> other != component && component.contains(other)));
			if (matching.isEmpty()) {
				if (typeToFiles.containsCollection(type) || knownFiles.contains(type)) {
					orphans.add(type);
				}
				continue;
			}
			ComponentNode component = matching.get(0);
			component.matchedTypes.add(type);
			componentOfType.put(type, component);
			for (ComponentNode other : matching.subList(1, matching.size())) {
				overlapWarnings.add(component.getName(), "Type " + type + " also matches component " + other.getName());
			}
		}
		for (ComponentNode component : components) {
			for (Pattern pattern : component.includePatterns) {
				if (scope.keySet().stream().noneMatch(type -> pattern.matcher(type).matches())) {
					redundantIncludePatterns.add(component, pattern.pattern());
				}
			}
		}

		for (Map.Entry<String, ListMap<String, ElementLocation>> entry : scope.entrySet()) {
			ComponentNode source = componentOfType.get(entry.getKey());
			for (String target : entry.getValue().getKeys()) {
				TypeDependency dependency = new TypeDependency(entry.getKey(), target);
				for (Constraint constraint : constraints) {
					if (constraint.isViolatedBy(dependency)) {
						constraint.violatingDependencies.add(dependency);
					}
				}
				ComponentNode targetComponent = componentOfType.get(target);
				if (source == null || targetComponent == null || source.contains(targetComponent)
						|| targetComponent.contains(source)) {
					continue;
				}
				DependencyPolicy policy = findPolicy(source, targetComponent);
				if (policy == null) {
					policy = new DependencyPolicy(source, targetComponent, EPolicyType.DENY, Collections.emptyList(),
							Collections.emptySet());
					policies.add(policy);
				}
				policy.typeDependencies.add(dependency);
				if (policy.isViolatedBy(dependency)) {
					policy.assessment = EAssessmentType.INVALID;
				}
			}
		}
		return overlapWarnings;
	}

	/** Returns the most specific policy from the source (or a parent) to the target (or a parent), if any. */
	private DependencyPolicy findPolicy(ComponentNode source, ComponentNode target) {
		List<ComponentNode> sourcePath = pathTo(source);
		List<ComponentNode> targetPath = pathTo(target);
		for (int i = sourcePath.size() - 1; i >= 0; i--) {
			for (int j = targetPath.size() - 1; j >= 0; j--) {
				for (DependencyPolicy policy : policies) {
					if (policy.getSource() == sourcePath.get(i) && policy.getTarget() == targetPath.get(j)) {
						return policy;
					}
				}
			}
		}
		return null;
	}

	/** Returns the components from the root down to the component. */
	private List<ComponentNode> pathTo(ComponentNode component) {
		List<ComponentNode> path = new ArrayList<>();
		ComponentNode current = this;
		while (current != null) {
			path.add(current);
			ComponentNode next = null;
			for (ComponentNode sub : current.getSubComponents()) {
				if (sub.contains(component)) {
					next = sub;
				}
			}
			current = next;
		}
		return path;
	}

	/** The file extension of architecture files. */
	private static final String ARCHITECTURE_FILE_EXTENSION = ".architecture";

	/** Returns whether the uniform path is that of an architecture file. */
	public static boolean isArchitectureFile(String uniformPath) {
		return uniformPath.endsWith(ARCHITECTURE_FILE_EXTENSION);
	}

	/**
	 * Returns whether the path is that of the root component of an architecture, i.e. its last segment is an
	 * architecture file (a trailing separator is ignored).
	 */
	public static boolean isArchitectureRootComponent(String path) {
		return isArchitectureFile(StringUtils.stripSuffix(path, "/"));
	}
}
