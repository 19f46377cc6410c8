package com.melnevo.index.architecture;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.dependencies.ProjectModuleIndex;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Synchronizes updates in the type dependencies and project modules to the
 * {@link ArchitectureReferenceIndex}. For file based architectures without
 * project module changes, only deltas in the type dependency index that touch
 * the scope of the architecture (see {@link IncludeExcludeRegexSupport}) are
 * taken into account.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ArchitectureReferenceDependenciesSynchronizer extends AnalysisStepBase {

	/** The logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The textual content of the architecture file */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The architecture references */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ArchitectureReferenceIndex architectureReferenceIndex;

	/** The delta of the type dependencies */
	@DeltaSource(TypeDependencyIndex.class)
	private KeyDelta typeDependencyDelta;

	/** The project module delta */
	@DeltaSource(ProjectModuleIndex.class)
	private KeyDelta projectModuleDelta;

	/**
	 * Stamps every known architecture with the scheduling commit time when dependency or module
	 * changes may affect it.
	 */
	public void execute() throws StorageException {
		List<String> architecturePaths = architectureReferenceIndex.getAllKeys();
		// The result is indexed in parallel with the paths; a null entry means the file has no
		// content and is skipped.
		List<TokenElementInfo> existingArchitectures = contentIndex.getValues(architecturePaths);

		PairList<String, Long> values = new PairList<>();
		for (int i = 0; i < architecturePaths.size(); i++) {
			String architecturePath = architecturePaths.get(i);
			if (existingArchitectures.get(i) != null) {

				ArchitectureDefinition architecture;
				try {
					architecture = ArchitectureDefinitionReader.read(
							existingArchitectures.get(i).getUniformPath(),
							existingArchitectures.get(i).getText());
				} catch (SolmeRioException e) {
					LOGGER.error("Failed to parse architecture " + existingArchitectures.get(i).getUniformPath()
							+ ": " + e.getMessage() + ". Skipping this one!", e);
					// An architecture that fails to parse is logged and left unstamped, so one
					// broken file does not stop the others.
					continue;
				}
				
				// Changes outside the architecture scope can be skipped
				// (unless project modules changed or the architecture is not file based)
				if (projectModuleDelta.isEmpty() && architecture.isFileBased()) {
					IncludeExcludeRegexSupport scopeIncludeSupport = getArchitectureScopeIncludeExcludeSupport(
							architecture);
					if (!isDependencyDeltaInArchitectureScope(scopeIncludeSupport)) {
						continue;
					}
				}

				// The value is the scheduling commit's timestamp, the same for all architectures
				// updated in one run.
				values.add(architecturePath, getSchedulingCommit().getTimestamp());
			}
		}

		// Writes are skipped when no architecture needs an update.
		if (!values.isEmpty()) {
			architectureReferenceIndex.setValues(values);
		}
	}

	/**
	 * @return Whether the delta keys of the {@link TypeDependencyIndex} are within the
	 * given scope.
	 */
	private boolean isDependencyDeltaInArchitectureScope(IncludeExcludeRegexSupport scopeIncludeSupport) {
		// Without include patterns the whole project is in scope, so every dependency delta
		// counts, even an empty one.
		return scopeIncludeSupport.getIncludePatterns().isEmpty()
				|| CollectionUtils.anyMatch(typeDependencyDelta.getAddedOrChangedKeysAsStrings(),
						scopeIncludeSupport::isIncluded)
				|| CollectionUtils.anyMatch(typeDependencyDelta.getDeletedKeysAsStrings(),
						scopeIncludeSupport::isIncluded);
	}

	/**
	 * @return The {@link IncludeExcludeRegexSupport} for the given architecture. If no
	 * include pattern is given, all patterns match.
	 */
	private static IncludeExcludeRegexSupport getArchitectureScopeIncludeExcludeSupport(
			ArchitectureDefinition architecture) {
		IncludeExcludeRegexSupport includeSupport = new IncludeExcludeRegexSupport();
		// The exclude pattern is only added together with an include pattern; an empty include
		// pattern leaves the scope unrestricted.
		if (!StringUtils.isEmpty(architecture.getScopeIncludePattern())) {
			includeSupport.addIncludePattern(architecture.getScopeIncludePattern());
			includeSupport.addExcludePattern(architecture.getScopeExcludePattern());
		}
		return includeSupport;
	}
}
