package com.melnevo.index.check;

import eu.cqse.check.framework.core.CheckFindingBuilderBase;
import eu.cqse.check.framework.core.CheckInfo;
import eu.cqse.check.framework.core.FindingPropertyList;
import eu.cqse.check.framework.core.ICheckContext;
import eu.cqse.check.framework.core.LocationBuilderBase;
import eu.cqse.check.framework.core.phase.ECodeViewOption;
import eu.cqse.check.framework.core.phase.IExtractedValue;
import eu.cqse.check.framework.core.phase.IGlobalExtractionPhase;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Global extension points can themselves use this context.
 */
public class CheckContext extends TokenElementContext implements ICheckContext {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of custom finding property where the name of the issued check is stored */
	public static final String CHECK_NAME_FINDING_PROPERTY_KEY = "Check";

	/** Stores the produced findings per file as current context. */
	private final ListMap<String, IndexFinding> uniformPathToFindings = new ListMap<>();

	/** Stores information about the check (optional). */
	private CheckInfo checkInfo = null;

	/** Index to store values per file and the information about what has been queried. */
	private final CheckPhaseResultIndex resultIndex;

	/** Inverted index to store file paths per value. */
	private final InvertedCheckPhaseResultIndex invertedResultIndex;

	/**
	 * Contains the uniform paths that were requested using the method
	 * {@link #accessPhaseResult(Class)} from another uniform path. Format: PhaseClass -> [Other
	 * Uniform Paths]. We use this information to register a dependency between what we did on the current
	 * uniform path and what happened on the other uniform paths.
	 */
	private final Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> queriedOtherUniformPaths = new HashMap<>();

	/**
	 * Contains the values that were requested using the method {@link #accessPhaseInvertedResult(Class)}.
	 * We use this information to store dependencies to what happened on the other uniform paths that
	 * also have this value.
	 */
	private final Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> queriedValues = new HashMap<>();

	/**
	 * ctor
	 * 
	 * @param resultIndex
	 *            Index to store values per file and the information about what has been queried.
	 * @param invertedResultIndex
	 *            Inverted index to store file paths per value.
	 */
	public CheckContext(CheckPhaseResultIndex resultIndex, InvertedCheckPhaseResultIndex invertedResultIndex) {
		this.resultIndex = resultIndex;
		this.invertedResultIndex = invertedResultIndex;
	}

	/**
	 * Setter for the optional check info.
	 */
	public void setCheckInfo(CheckInfo checkInfo) {
		this.checkInfo = Objects.requireNonNull(checkInfo);
	}

	/** Getter for optional check ID, used for logging. */
	public String getCheckId() {
		if (checkInfo != null) {
			return checkInfo.getId();
		}
		return null;
	}

	/** Stores a finding for the current uniform path. */
	private void storeFinding(IndexFinding finding) {
		// A check may only create findings for the file it is currently running on; a finding for
		// another path fails this assertion. checkInfo must already be set, or building the
		// message throws.
		CCSMAssert.isTrue(finding.getLocation().getUniformPath().equals(getUniformPath()), "Check "
				+ checkInfo.getId() + " is executed for " + getUniformPath()
				+ " but tries to generate finding for "
				+ finding.getLocation().getUniformPath());

		uniformPathToFindings.add(getUniformPath(), finding);
	}

	/** {@inheritDoc} */
	@Override
	public void createFindingForOffsets(String message, int startOffset, int endOffset,
			ECodeViewOption.ETextViewOption view) {
		Optional<TextRegionLocation> location = buildLocation().betweenOffsets(startOffset, endOffset, view);
		// A location that cannot be built from the offsets yields a finding with a null location
		// rather than no finding.
		buildFinding(message, location.orElse(null)).createAndStore();
	}

	/** Getter for produced findings indexed by the uniform path on which they were generated. */
	public ListMap<String, IndexFinding> getUniformPathToFindings() {
		return uniformPathToFindings;
	}

	/**
	 * Accesses results of another phase. The accessed uniform path has to be within the same browsable
	 * boundary.
	 * <p>
	 * Adds dependencies to the query information.
	 */
	public <T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseResult(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass) {
		return (uniformPath) -> readPhaseValues(phaseClass, uniformPath);
	}

	/**
	 * Keeps track of the paths that are read and stores this information in
	 * {@link #queriedOtherUniformPaths}.
	 */
	private <T extends IExtractedValue<D>, D extends Serializable> List<T> readPhaseValues(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass,
			String uniformPath) {
		// Reads of the current file are not recorded, since a file need not depend on itself.
		if (!getUniformPath().equals(uniformPath)) {
			// The path is recorded before the read, so the dependency is kept even when the read
			// fails and returns an empty list.
			queriedOtherUniformPaths.computeIfAbsent(phaseClass, x -> new HashSet<>()).add(uniformPath);
		}

		try {
			return resultIndex.getValuesCached(phaseClass, uniformPath);
		} catch (StorageException e) {
			LOGGER.error("Failed to read phase values for " + phaseClass.getSimpleName() + " and "
					+ uniformPath, e);
			return Collections.emptyList();
		}
	}

	/**
	 * Accesses the inverted results of another phase, i.e. get the uniform paths of all files with
	 * matching values. The accessed uniform path has to be within the same browsable
	 * boundary of this check context.
	 * <p>
	 * Adds dependencies to the query information.
	 */
	public <T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseInvertedResult(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass) {
		return (value) -> readInvertedPhaseValues(phaseClass, value);
	}

	/**
	 * Keeps track of the values that are read and stores this information in {@link #queriedValues}.
	 */
	private <T extends IExtractedValue<D>, D extends Serializable> List<T> readInvertedPhaseValues(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass, String value) {
		// Every queried value is recorded, including ones for which no file currently has a match,
		// so later files producing that value can be tied back to this one.
		queriedValues.computeIfAbsent(phaseClass, x -> new HashSet<>()).add(value);

		try {
			return invertedResultIndex.getValuesCached(phaseClass, value);
		} catch (StorageException e) {
			LOGGER.error("Failed to read inverted phase values for " + phaseClass.getSimpleName()
					+ " and " + value, e);
			return Collections.emptyList();
		}
	}

	/**
	 * Retrieves all values stored for the given {@link IGlobalExtractionPhase} across all uniform
	 * paths within this context's browsable boundary. Please note that this method retrieves all paths
	 * with results, including the paths within subfolders of this context's unfiltered directory.
	 * Calling this method adds each value retrieved to the list of queried values, thus this check
	 * might depend on all other checks relying on the same phase's values!
	 * 
	 * @return a list of phase values stored per uniform path.
	 */
	public <T extends IExtractedValue<D>, D extends Serializable> List<String> listAllPhaseValues(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass) {
		try {
			List<String> allKeys = invertedResultIndex.getAllKeysCached(phaseClass);
			// All keys are marked as queried, so this file depends on every file producing values
			// of this phase.
			queriedValues.computeIfAbsent(phaseClass, x -> new HashSet<>()).addAll(allKeys);
			return allKeys;
		} catch (StorageException e) {
			LOGGER.error("Failed to read all phase values for " + phaseClass.getSimpleName(), e);
			return Collections.emptyList();
		}
	}

	/**
	 * Serializes the query information to the given {@link CheckPhaseResultDependencyIndex} and then
	 * resets it.
	 */
	void persistAndResetPhaseQueryInformation(CheckPhaseResultDependencyIndex phaseResultDependencyIndex)
			throws StorageException {
		// Must be called once per processed file, after its checks ran and before moving to the
		// next path; clearing afterwards keeps one file's queries from leaking into the next
		// file's dependencies.
		phaseResultDependencyIndex.updateDependencies(getUniformPath(), queriedOtherUniformPaths,
				queriedValues);
		queriedOtherUniformPaths.clear();
		queriedValues.clear();
	}

	/** {@inheritDoc} */
	@Override
	public CheckFindingBuilderBase buildFinding(String message, ElementLocation location) {
		// Requires setCheckInfo to have been called; a missing checkInfo fails here with a
		// NullPointerException.
		CheckFindingBuilderBase findingBuilder = new CheckFindingBuilderBase(checkInfo.getId(),
				checkInfo.getGroupName(), message, location) {

			@Override
			public void storeFinding(IndexFinding finding) {
				CheckContext.this.storeFinding(finding);
			}
		};

		FindingPropertyList findingPropertyList = new FindingPropertyList();
		findingPropertyList.addProperty(CHECK_NAME_FINDING_PROPERTY_KEY, checkInfo.getReadableName());
		SetMap<String, String> guidelineMapping = checkInfo.getGuidelineMappingForLanguage(getLanguage());
		// Each guideline becomes one finding property whose value is the joined rule ids, e.g. a
		// set {A1, B2} becomes "A1, B2".
		guidelineMapping.forEach(entry -> findingPropertyList.addProperty(entry.getKey(),
				StringUtils.concat(entry.getValue(), ", ")));
		findingBuilder.addFindingProperties(findingPropertyList);
		findingBuilder.setGuidelineMapping(guidelineMapping);
		return findingBuilder;
	}

	/** {@inheritDoc} */
	@Override
	public LocationBuilderBase buildLocation() {
		return new LocationBuilderBase(
				getUniformPath(), offsetTransformer,
				unfilteredLineOffsetConverter, filteredLineOffsetConverter,
				getLanguage());
	}
}
