/*
 * Builds an ArchitectureAssessmentInfo from a parsed ArchitectureDefinition. It converts the
 * component tree recursively and adds the dependency policies and constraints. Each matched type
 * and each dependency end is resolved to a file through an ITypeToFileLookup, and the info also
 * records which languages used by the project's files are not supported. It also chooses a
 * file-based or type-based scope from the dependency index, and reads architecture definitions
 * from the content index while skipping any that fail. All methods are static, and the logger is
 * the only shared state.
 */
package com.melnevo.index.architecture;

import com.melnevo.index.configuration.ArchitectureAnalysisConfiguration;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.Constraint;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ArchitectureComponentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ArchitectureConstraintInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.DependencyPolicyInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.TypeDependencyInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/** Utility class handling the creation of assessment-info objects. */
public class ArchitectureAssessmentInfoUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Converts the given architecture to an assessment info. */
	public static ArchitectureAssessmentInfo convertToAssessmentInfo(ArchitectureDefinition annotatedArchitecture,
			ITypeToFileLookup typeToFileLookup) {
		// Languages come from every file the lookup knows, and the set keeps each language once
		// however many files use it.
		Set<ELanguage> usedLanguages = new HashSet<>();
		for (String uniformPath : typeToFileLookup.getAllFiles()) {
			usedLanguages.add(ELanguage.fromPath(uniformPath));
		}
		// If the files use languages A and B and only A is supported, the result is {B}, which is
		// stored below by readable name.
		Set<ELanguage> unsupportedLanguages = CollectionUtils.subtract(usedLanguages,
				ArchitectureAnalysisConfiguration.SUPPORTED_LANGUAGES);

		// The info starts with the component tree and orphans only; policies, constraints and
		// creation info are added to it afterwards.
		ArchitectureAssessmentInfo architectureAssessment = new ArchitectureAssessmentInfo(
				convertArchitecture(annotatedArchitecture, typeToFileLookup), annotatedArchitecture.getOrphans(),
				annotatedArchitecture.isFileBased(), annotatedArchitecture.getFindingCreation(),
				unsupportedLanguages.stream().map(language -> language.getReadableName()).collect(Collectors.toSet()));
		addDependencyPolicies(architectureAssessment, annotatedArchitecture, typeToFileLookup);
		addConstraintsToArchitecture(architectureAssessment, annotatedArchitecture);
		architectureAssessment.setCreationModificationInfo(annotatedArchitecture.getCreationAndModificationInfo());
		return architectureAssessment;
	}

	private static ArchitectureComponentInfo convertArchitecture(ArchitectureDefinition annotatedArchitecture,
			ITypeToFileLookup typeToFileLookup) {
		// The architecture definition itself is passed as the root component, so the root info
		// carries the architecture's own name, position and matches.
		return convertComponent(annotatedArchitecture, annotatedArchitecture, typeToFileLookup);
	}

	/**
	 * Works depth first. Overlap warnings, redundant include patterns and match counts for each
	 * component are looked up on the whole architecture, not on the node.
	 */
	private static ArchitectureComponentInfo convertComponent(ComponentNode component,
			ArchitectureDefinition annotatedArchitecture, ITypeToFileLookup typeToFileLookup) {
		ArchitectureComponentInfo result = new ArchitectureComponentInfo(component.getName(), component.getPosition(),
				component.getDimension(), getMatchedTypes(component, typeToFileLookup), component.getStereotype(),
				annotatedArchitecture.getOverlapComponentsWarnings(component),
				annotatedArchitecture.getRedundantIncludePatterns(component),
				annotatedArchitecture.getNumberOfMatches(component));

		// Leaf components end the recursion with no sub-components added.
		if (component.hasSubComponents()) {
			for (ComponentNode child : component.getSubComponents()) {
				result.addSubComponent(convertComponent(child, annotatedArchitecture, typeToFileLookup));
			}
		}
		return result;
	}

	private static Map<String, String> getMatchedTypes(ComponentNode component,
			ITypeToFileLookup typeToFileLookup) {
		Map<String, String> result = new HashMap<>();
		// Each matched type becomes one key mapped to a single file, even when the type lives in
		// several files.
		for (String type : component.getMatchedTypes()) {
			result.put(type, getFileForType(type, typeToFileLookup));
		}
		return result;
	}

	private static String getFileForType(String type, ITypeToFileLookup typeToFileLookup) {
		// When a type maps to several files, only the first is used, e.g. a type found in [a, b]
		// resolves to a.
		List<String> files = typeToFileLookup.getFilesForType(type);
		if (!files.isEmpty()) {
			return files.get(0);
		}

		// If no mapping of the type to an existing file can be found, we assume that the
		// type is actually a file-type (e.g. in case of file-based architecture).
		// Therefore, we just return the type id, which in this case resembles the path.
		return type;
	}

	private static void addDependencyPolicies(ArchitectureAssessmentInfo architectureAssessment,
			ArchitectureDefinition annotatedArchitecture, ITypeToFileLookup typeToFileLookup) {
		// One DependencyPolicyInfo is added per policy, in the order getSortedPolicies returns
		// them.
		for (DependencyPolicy policy : annotatedArchitecture.getSortedPolicies()) {
			String sourceComponent = policy.getSource().getName();
			String targetComponent = policy.getTarget().getName();

			DependencyPolicyInfo dependencyPolicy = new DependencyPolicyInfo(sourceComponent, targetComponent,
					policy.getType(), policy.getAssessment(), policy.getPoints());

			Set<TypeDependency> typeDependencies = policy.getTypeDependencies();
			// Actual and tolerated dependencies go into separate lists of the same policy info,
			// both resolved to files in the same way.
			for (TypeDependency typeDependency : typeDependencies) {
				dependencyPolicy.addDependency(createTypeDependencyInfo(typeDependency, typeToFileLookup));
			}
			for (TypeDependency typeDependency : policy.getToleratedDependencies()) {
				dependencyPolicy.addToleratedDependency(createTypeDependencyInfo(typeDependency, typeToFileLookup));
			}

			architectureAssessment.addPolicy(dependencyPolicy);
		}
	}

	private static void addConstraintsToArchitecture(ArchitectureAssessmentInfo architectureAssessmentInfo,
			ArchitectureDefinition annotatedArchitecture) {
		for (Constraint constraint : annotatedArchitecture.getConstraints()) {
			// Only the number of violating dependencies is kept, not the dependencies themselves.
			architectureAssessmentInfo.addConstraint(new ArchitectureConstraintInfo(constraint.getSourcePattern(),
					constraint.getTargetPattern(), constraint.getViolatingDependencies().size()));
		}
	}

	/** Creates a {@link TypeDependencyInfo} for the given {@link TypeDependency} */
	public static TypeDependencyInfo createTypeDependencyInfo(TypeDependency typeDependency,
			ITypeToFileLookup typeToFileLookup) {
		// Source and target are resolved on their own, so an end with no known file falls back to
		// its own id while the other may not.
		return new TypeDependencyInfo(typeDependency.getSource(), typeDependency.getTarget(),
				getFileForType(typeDependency.getSource(), typeToFileLookup),
				getFileForType(typeDependency.getTarget(), typeToFileLookup));
	}

	/**
	 * Returns the scope the given architecture is annotated against: the files (for a file-based architecture) or
	 * the types of the project, each with the locations of its dependencies.
	 */
	public static Map<String, ListMap<String, ElementLocation>> getScope(ArchitectureDefinition architecture,
			ListMap<String, String> typeToFilesLookup, TypeDependencyIndex typeDependencyIndex)
			throws StorageException {
		// A file-based scope also needs the type-to-files lookup; a type-based scope is built from
		// the dependency index alone.
		if (architecture.isFileBased()) {
			return IndexBasedArchitectureAnalysis.buildFileBasedScope(typeDependencyIndex, typeToFilesLookup);
		}
		return IndexBasedArchitectureAnalysis.buildTypeBasedScope(typeDependencyIndex);
	}

	/**
	 * Reads the architectures at the given uniform paths from their content. Architectures without content or that
	 * cannot be read are logged and left out.
	 */
	public static List<ArchitectureDefinition> getArchitectureDefinitions(List<String> architecturePaths,
			TokenElementIndex contentIndex) throws StorageException {
		List<ArchitectureDefinition> architectures = new ArrayList<>();
		for (String uniformPath : architecturePaths) {
			TokenElementInfo content = contentIndex.getValue(uniformPath);
			// A path with no content is skipped with a warning instead of failing the whole read.
			if (content == null) {
				LOGGER.warn("No content found for architecture " + uniformPath);
				continue;
			}
			try {
				// A read error is logged and the loop goes on, so the result keeps input order but
				// may hold fewer entries than the paths given.
				architectures.add(ArchitectureDefinitionReader.read(uniformPath, content.getText()));
			} catch (SolmeRioException e) {
				LOGGER.error("Could not read architecture " + uniformPath, e);
			}
		}
		return architectures;
	}
}
