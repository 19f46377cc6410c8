package com.melnevo.index.architecture;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.architecture.assessment.ArchitectureAnnotator;
import org.solmerio.engine.architecture.assessment.ArchitectureAssessor;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.dependencies.DependencyAnalysisFactory;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.IFileDependencyFilteringStrategy;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Analysis step that assesses an architecture definition and writes the assessment and findings to the index. */
public class IndexBasedArchitectureAnalysis extends AnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Provides access to the content of elements. */
	@IndexAccess(indexName = "content", value = EIndexAccessMode.READ_ONLY)
	private TokenElementIndex contentIndex;

	/** Provides access to the content of elements from the previous revision of the same branch. */
	@IndexAccess(indexName = "content", value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TokenElementIndex previousContentIndex;

	/**
	 * Holds the set of changed items since the index status it is updated from.
	 */
	@DeltaSource(ArchitectureReferenceIndex.class)
	private KeyDelta changes;

	/** To fetch elements. */
	@IndexAccess(indexName = "dependencies", value = EIndexAccessMode.READ_ONLY)
	private DependencyListIndex fileDependencyIndex;

	/** To fetch dependencies. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private TypeDependencyIndex typeDependencyIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;

	/** To write the findings to the index. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/** To store the assessment result in the index. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private ArchitectureAssessmentIndex assessmentIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	/** The findings group for findings of the type {@link EFindingCreationType#VIOLATIONS_ORPHANS} */
	public static final String ORPHANS_FINDING_GROUP = "Unmatched Types";

	/** The partition for storing architecture orphan findings. */
	public static final String ARCHITECTURE_ORPHANS_FINDINGS_PARTITION = "architecture-orphans";

	@Override
	public void execute() throws StorageException {
		List<String> addedOrChanged = changes.getAddedOrChangedKeysAsStrings();
		if (addedOrChanged.isEmpty()) {
			// nothing changed, nothing to do
			return;
		}

		// Each run handles exactly one architecture file; a delta holding several added or changed
		// keys fails this assertion instead of silently processing only the first.
		CCSMAssert.isTrue(addedOrChanged.size() == 1, "Expecting exactly 1 addition, but was: " + changes);
		String uniformPath = addedOrChanged.get(0);
		try {
			processArchitecture(uniformPath);
		} catch (SolmeRioException e) {
			LOGGER.error(e.toString(), e);
		}
	}

	/**
	 * Reads the architecture, builds the type or file scope it is assessed against, and decides
	 * whether findings must be written before running the assessment.
	 */
	private void processArchitecture(String uniformPath) throws AssertionError, SolmeRioException {
		ArchitectureDefinition architectureDefinition = ArchitectureDefinitionReader.read(uniformPath,
				fetchArchitectureContent(uniformPath));
		ListMap<String, String> typeToFilesLookup = typeIndex.getTypeFileLookupMap();

		// The same scope map is passed twice below: once as the annotator scope and once as the
		// dependencies for finding creation.
		Map<String, ListMap<String, ElementLocation>> dependencies = getDependencies(architectureDefinition.isFileBased(), typeToFilesLookup);
		boolean skipFindingCreation = canSkipFindingCreation(uniformPath, architectureDefinition);

		performAssessment(uniformPath, architectureDefinition, dependencies, typeToFilesLookup, skipFindingCreation,
				dependencies);
	}

	private void createFindings(String uniformPath, ITypeToFileLookup typeToFileLookup, Map<String,
			ListMap<String, ElementLocation>> dependencies, ArchitectureDefinition annotatedArchitecture)
			throws AssertionError, SolmeRioException {
		ArchitectureFindingCreator architectureFindingCreator = new ArchitectureFindingCreator(
				annotatedArchitecture, typeToFileLookup, dependencies);
		SetMap<String, IndexFinding> findings = architectureFindingCreator.createFindings();

		PairList<String, ArrayList<IndexFinding>> findingValues = new PairList<>();
		// Every file known to the dependency index gets an entry, using an empty list when it has
		// no findings, so files whose earlier findings are now gone are overwritten with nothing.
		for (String file : fileDependencyIndex.getAllKeys()) {
			findingValues.add(file, new ArrayList<>(findings.getCollectionOrEmpty(file)));
		}

		findingsIndex.setFindings(uniformPath, findingValues, findingsSchemaIndex.getFindingsSchema());
	}


	/**
	 * Checks whether finding creation can be skipped for this architecture. Finding creation can be skipped if no
	 * findings are expected for the given architecture definition and none were expected for its previous version
	 * (or there was no previous version).
	 */
	private boolean canSkipFindingCreation(String uniformPath, ArchitectureDefinition annotatedArchitecture)
			throws SolmeRioException {
		// Any creation type other than NONE always forces findings to be written.
		if (annotatedArchitecture.getFindingCreation() != EFindingCreationType.NONE) {
			return false;
		}

		// Findings are still written when the previous revision created them, so that the write
		// with the current, empty result replaces the stale findings. Skipping is allowed only if
		// there was no previous content or it also had NONE.
		TokenElementInfo oldArchitectureText = previousContentIndex.getValue(uniformPath);
		return oldArchitectureText == null || ArchitectureDefinitionReader.read(uniformPath,
				oldArchitectureText.getText()).getFindingCreation() == EFindingCreationType.NONE;
	}

	/** Annotate and assess an architecture and write the assessment result to the index. */
	private void performAssessment(String uniformPath, ArchitectureDefinition architectureDefinition,
								   Map<String, ListMap<String, ElementLocation>> scope, ListMap<String, String> typeToFilesLookup,
								   boolean skipFindingCreation, Map<String, ListMap<String, ElementLocation>> dependencies)
			throws SolmeRioException, AssertionError {
		ArchitectureAnnotator annotator = new ArchitectureAnnotator(architectureDefinition, scope);
		ArchitectureAssessor assessor = annotator.getAssessor();

		// Annotate the local ArchitectureDefinition
		annotator.annotateArchitectureWithResult(typeToFilesLookup);
		logTypesMatchingMultipleComponents(assessor.getComponentOverlapWarnings(), architectureDefinition.getName());
		ITypeToFileLookup typeToFileLookup = ITypeToFileLookup.create(architectureDefinition, typeToFilesLookup);

		writeAssessment(uniformPath, architectureDefinition, typeToFileLookup, skipFindingCreation);

		if (!skipFindingCreation) {
			createFindings(uniformPath, typeToFileLookup, dependencies, architectureDefinition);
		}
	}

	/** Converts the given architecture to an {@link ArchitectureAssessmentInfo} and writes it to the index. */
	private void writeAssessment(String uniformPath, ArchitectureDefinition annotatedArchitecture,
								 ITypeToFileLookup typeToFileLookup, boolean skipFindingCreation) throws SolmeRioException {
		LOGGER.info("Writing architecture assessment for " + uniformPath);
		ArchitectureAssessmentInfo architectureAssessment = ArchitectureAssessmentInfoUtils
				.convertToAssessmentInfo(annotatedArchitecture, typeToFileLookup);

		assessmentIndex.setValue(uniformPath, architectureAssessment);
		// Orphan findings use their own partition keyed by the architecture path. When creation
		// was not skipped but the type is not VIOLATIONS_ORPHANS, an empty list is stored, which
		// replaces earlier orphan findings.
		if (!skipFindingCreation) {
			ArrayList<IndexFinding> orphanFindings = createOrphanFindings(uniformPath, annotatedArchitecture);

			findingsIndex.setFindings(ARCHITECTURE_ORPHANS_FINDINGS_PARTITION, uniformPath, orphanFindings, findingsSchemaIndex.getFindingsSchema());
		}
	}

	/**
	 * Creates findings for the orphans of the given architecture, if {@code annotatedArchitecture} is set to create them.
	 */
	private static ArrayList<IndexFinding> createOrphanFindings(String uniformPath, ArchitectureDefinition annotatedArchitecture) {
		ArrayList<IndexFinding> orphanFindings = new ArrayList<>();
		// Only VIOLATIONS_ORPHANS yields orphan findings; every other creation type returns an
		// empty list.
		if (annotatedArchitecture.getFindingCreation() != EFindingCreationType.VIOLATIONS_ORPHANS) {
			return orphanFindings;
		}

		for (String orphan : annotatedArchitecture.getOrphans()) {
			// All orphan findings point at the architecture file itself, because an unmatched type
			// has no location inside the project.
			IndexFinding finding = new IndexFinding(ORPHANS_FINDING_GROUP, "Architecture Conformance",
					"Unmatched type: `" + orphan + "`", new ElementLocation(uniformPath));
			orphanFindings.add(finding);
		}
		return orphanFindings;
	}

	/**
	 * Log warnings about types belonging to multiple components.
	 */
	private static void logTypesMatchingMultipleComponents(ListMap<String, String> componentOverlapWarnings,
														   String architectureName) {
		// Returns early so nothing is logged when no type matched more than one component.
		if (componentOverlapWarnings.size() == 0) {
			return;
		}

		for (String component : componentOverlapWarnings.getKeys()) {
			List<String> warnings = ArchitectureDefinition.getOverlapComponentWarningsTruncated(component,
					componentOverlapWarnings);
			// The truncated warning list can be empty for a component, and such components are not
			// logged.
			if (!warnings.isEmpty()) {
				LOGGER.warn("Check mappings for component '" + component + "' in " + architectureName + ":\n"
						+ StringUtils.concat(warnings, "\n"));
			}
		}
	}

	/** Fetches the relevant dependencies for the given architecture. */
	private Map<String, ListMap<String, ElementLocation>> getDependencies(boolean fileBased,
																		  ListMap<String, String> typeToFilesLookup) throws SolmeRioException {
		if (fileBased) {
			return buildFileBasedScope(typeDependencyIndex, typeToFilesLookup);
		}
		return buildTypeBasedScope(typeDependencyIndex);
	}

	/**
	 * Fetches all dependencies, maps them to their respective files and constructs a map which assigns each
	 * file their respective dependant and dependency ({@link ElementLocation}).
	 * <p>
	 * In addition to mapping files to their dependencies and dependants, this map also includes entries
	 * for dependencies that are not part of these files. This captures third party dependencies for external types.
	 */
	public static Map<String, ListMap<String, ElementLocation>> buildFileBasedScope(TypeDependencyIndex typeDependencyIndex,
																					ListMap<String, String> typeToFilesLookup) throws StorageException {
		// Loads every type dependency entry in the index, so the cost grows with the size of the
		// whole project.
		PairList<String, ArrayList<TypeDependencies>> typeDependencies = typeDependencyIndex.getAllEntries();

		return createFileScope(typeDependencies, typeToFilesLookup);
	}

	/**
	 * Fetches all dependencies and constructs a map which assigns each type their respective dependant and dependency
	 * ({@link ElementLocation}).
	 * <p>
	 * In addition to mapping types to their dependencies and dependants, this map also includes entries
	 * for dependencies that are third party, i.e., external types that are not part of the project itself.
	 */
	public static Map<String, ListMap<String, ElementLocation>> buildTypeBasedScope(
			TypeDependencyIndex typeDependencyIndex) throws StorageException {
		Map<String, ListMap<String, ElementLocation>> result = new HashMap<>();
		// Entries from all files are merged by type name; a type listed in several files
		// accumulates all of their locations in one ListMap.
		for (ArrayList<TypeDependencies> typeDependenciesList : typeDependencyIndex.getAllEntries().extractSecondList()) {
			for (TypeDependencies typeDependencies : typeDependenciesList) {
				String type = typeDependencies.getType();
				result.computeIfAbsent(type, k -> new ListMap<>()).addAll(typeDependencies.getDependencyLocations());
				// External types get an empty entry so the annotator can still match them to
				// components.
				addThirdPartyDependenciesToTypeScope(result, typeDependencies);
			}
		}
		return result;
	}

	private static Map<String, ListMap<String, ElementLocation>> createFileScope(
			PairList<String, ArrayList<TypeDependencies>> typeDependenciesList,
			ListMap<String, String> typeToFilesLookup) {
		Map<String, ListMap<String, ElementLocation>> result = new HashMap<>();

		// The keys of the pair list are file paths, and each file's entry is built only from the
		// dependencies listed under that path.
		for (int i = 0; i < typeDependenciesList.size(); i++) {
			ArrayList<TypeDependencies> typeDependencies = typeDependenciesList.getSecond(i);
			// Third-party entries are keyed by type name within the same map as file paths; a
			// later put for a file path with an identical name would overwrite one.
			addThirdPartyDependenciesToFileScope(typeToFilesLookup, result, typeDependencies);

			// Add locations for known file
			String path = typeDependenciesList.getFirst(i);
			ListMap<String, ElementLocation> dependencyLocations = getFileDependenciesWithLocations(path,
					typeDependenciesList.getSecond(i), typeToFilesLookup);
			result.put(path, dependencyLocations);
		}
		return result;
	}

	/**
	 * Creates an entry in {@code result} for all types in {@code typeDependencies} that are third party,
	 * i.e., not part of the analyzed project.
	 * Without this, there would be no information of the locations of third party dependencies, and thus all architecture,
	 * that depended on them would not contain these locations.
	 */
	private static void addThirdPartyDependenciesToFileScope(ListMap<String, String> typeToFilesLookup,
															 Map<String, ListMap<String, ElementLocation>> result, ArrayList<TypeDependencies> typeDependencies) {
		for (TypeDependencies typeDependency : typeDependencies) {
			for (String type : typeDependency.getDependencies()) {
				// A type counts as third party only when the lookup has no files for it; the
				// existing-key check keeps the first empty entry instead of replacing it.
				if (!typeToFilesLookup.containsCollection(type) && !result.containsKey(type)) {
					result.put(type, new ListMap<>());
				}
			}
		}
	}

	/**
	 * Creates an entry for all dependencies in {@code typeDependencies} that are third party, i.e., types that are not part of the
	 * analyzed project.
	 */
	private static void addThirdPartyDependenciesToTypeScope(Map<String, ListMap<String, ElementLocation>> result,
															 TypeDependencies typeDependencies) {
		for (String dependency : typeDependencies.getDependencies()) {
			// putIfAbsent keeps a type's real locations if the type was already added as a project
			// type.
			result.putIfAbsent(dependency, new ListMap<>());
		}
	}

	private static ListMap<String, ElementLocation> getFileDependenciesWithLocations(String path,
																					 ArrayList<TypeDependencies> typeDependencies, ListMap<String, String> typeToFilesLookup) {
		ListMap<String, ElementLocation> dependencyLocations = new ListMap<>();
		for (TypeDependencies typeDependency : typeDependencies) {
			Map<String, List<ElementLocation>> typeDependencyLocations = typeDependency.getDependencyLocations();
			addAsFileDependencyLocations(path, typeToFilesLookup, dependencyLocations, typeDependencyLocations);
		}

		return dependencyLocations;
	}

	private static void addAsFileDependencyLocations(String path, ListMap<String, String> typeToFilesLookup,
													 ListMap<String, ElementLocation> fileDependencyLocations,
													 Map<String, List<ElementLocation>> typeDependencyLocations) {
		// The filtering strategy depends on the language of the depending file, so the same type
		// can resolve to different files for different source languages.
		IFileDependencyFilteringStrategy typeDependencyMappingStrategy = DependencyAnalysisFactory
				.createTypeDependencyMappingStrategy(ELanguage.fromPath(path));

		for (String type : typeDependencyLocations.keySet()) {
			Collection<String> files = typeDependencyMappingStrategy
					.filterDependencies(path, typeToFilesLookup.getCollectionOrEmpty(type));
			// When no project file remains after filtering, the type name itself becomes the key,
			// which matches the empty third-party entries added to the scope. For example, a
			// dependency on an external type is recorded under that type's name.
			if (files.isEmpty()) {
				// for third-party types
				files = Collections.singletonList(type);
			}

			// A type that resolves to two files records its locations under both of them.
			for (String file : files) {
				List<ElementLocation> locations = typeDependencyLocations.get(type);
				addLocations(path, fileDependencyLocations, file, locations);
			}
		}
	}

	private static void addLocations(String path, ListMap<String, ElementLocation> fileDependencyLocations,
									 String file, List<ElementLocation> locations) {
		for (ElementLocation location : locations) {
			// Only locations inside the depending file are kept, so a location that lies in
			// another file is not attributed to this path.
			if (path.equals(location.getUniformPath())) {
				fileDependencyLocations.add(file, location);
			}
		}
	}

	/** Fetches the content for the element with the given uniform path from the index. */
	private String fetchArchitectureContent(String uniformPath) throws AssertionError, StorageException {
		// Guards against a delta key that is not an architecture file before any content is read.
		CCSMAssert.isTrue(ArchitectureDefinition.isArchitectureFile(uniformPath),
				"Expecting architecture file, but was: " + uniformPath);

		TokenElementInfo tokenElement = contentIndex.getValue(uniformPath);
		// The content must exist for the changed key; a missing entry fails the assertion instead
		// of producing an empty architecture.
		CCSMAssert.isNotNull(tokenElement, "Content not found for: " + uniformPath);
		return tokenElement.getText();
	}
}
