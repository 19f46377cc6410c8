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
 * {@link ITokenElementContext} used during invocation of {@link ICheck}.
 */
public class CheckContext extends TokenElementContext implements ICheckContext {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Finding property name for the name of the check. */
	public static final String CHECK_NAME_FINDING_PROPERTY_KEY = "Check";

	/**
	 * The findings created by the individual checks. The key is the uniformPath of
	 * the element the finding was created for.
	 */
	private final ListMap<String, IndexFinding> uniformPathToFindings = new ListMap<>();

	/** The information of the currently executed check. */
	private CheckInfo checkInfo = null;

	/**
	 * Index of phase results keyed by uniform path, read through readPhaseValues and shared across
	 * the checks run with this context.
	 */
	private final CheckPhaseResultIndex resultIndex;
	/**
	 * Index of phase results keyed by extracted value, read through readInvertedPhaseValues and
	 * listAllPhaseValues.
	 */
	private final InvertedCheckPhaseResultIndex invertedResultIndex;

	/** Stores all requested uniform paths of other elements. */
	private final Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> queriedOtherUniformPaths = new HashMap<>();

	/** Stores all requested extracted values, per phase. */
	private final Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> queriedValues = new HashMap<>();

	public CheckContext(CheckPhaseResultIndex resultIndex, InvertedCheckPhaseResultIndex invertedResultIndex) {
		this.resultIndex = resultIndex;
		this.invertedResultIndex = invertedResultIndex;
	}

	/** Sets the {@link CheckInfo} of the currently executed check. */
	public void setCheckInfo(CheckInfo checkInfo) {
		// A null check info is rejected here, so getCheckId can only return null before the first
		// call.
		this.checkInfo = Objects.requireNonNull(checkInfo);
	}

	/** Returns the ID of the check currently being executed, or null if none is. */
	@Override
	public String getCheckId() {
		if (checkInfo != null) {
			return checkInfo.getId();
		}
		return null;
	}

	/**
	 * Internally stores the given finding, for later retrieval by
	 * {@link #getUniformPathToFindings()}.
	 */
	private void storeFinding(IndexFinding finding) {
		// A check may only report findings for the element it is running on; findings for other
		// paths would be filed under the wrong key.
		CCSMAssert.isTrue(finding.getLocation().getUniformPath().equals(this.getUniformPath()),
				"Check " + checkInfo.getId() + " is executed for " + this.getUniformPath()
						+ " but tries to generate finding for " + finding.getLocation().getUniformPath());

		uniformPathToFindings.add(this.getUniformPath(), finding);
	}

	/**
	 * Creates a finding for the given offsets in the given view.
	 */
	public void createFindingForOffsets(String message, int startOffset, int endOffset,
			ECodeViewOption.ETextViewOption view) {
		// An offset range that cannot be mapped yields an empty location, and the finding is then
		// created with a null location instead of being dropped.
		Optional<TextRegionLocation> location = buildLocation().betweenOffsets(startOffset, endOffset, view);
		buildFinding(message, location.orElse(null)).createAndStore();
	}

	/**
	 * Returns a multi-map of uniform paths to findings created for that file.
	 * <p>
	 * The order of findings for one uniform path are in the order the were created.
	 */
	public ListMap<String, IndexFinding> getUniformPathToFindings() {
		// The live map is returned, so callers see and can change the stored findings.
		return uniformPathToFindings;
	}

	//--------------------------PHASE-RESULT ACCESS------------------------------//

	@Override
	public <T extends IExtractedValue<D>, D extends Serializable> Function</* uniform path */ String, /* extracted value */ List<T>> accessPhaseResult(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass) {
		// Each call of the returned function is recorded as a dependency, so the function must
		// only be used while this element's check runs.
		return uniformPath -> readPhaseValues(phaseClass, uniformPath);
	}

	private <T extends IExtractedValue<D>, D extends Serializable> List<T> readPhaseValues(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass, String uniformPath) {
		// Reads of the element's own path are not recorded, because a change to the element itself
		// already triggers its recheck.
		if (!getUniformPath().equals(uniformPath)) {
			queriedOtherUniformPaths.computeIfAbsent(phaseClass, (x) -> new HashSet<>()).add(uniformPath);
		}

		try {
			return resultIndex.getValuesCached(phaseClass, uniformPath);
		} catch (StorageException e) {
			LOGGER.error("Failed to read phase values for " + phaseClass.getSimpleName() + " and " + uniformPath, e);
			// Storage failures are logged and reported as no values, so a check proceeds as if
			// nothing was extracted for that path.
			return Collections.emptyList();
		}
	}

	@Override
	public <T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseInvertedResult(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass) {
		return value -> readInvertedPhaseValues(phaseClass, value);
	}

	private <T extends IExtractedValue<D>, D extends Serializable> List<T> readInvertedPhaseValues(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass, String value) {
		// Every queried value is recorded, even one with no results, so a later addition of that
		// value invalidates this element.
		queriedValues.computeIfAbsent(phaseClass, (x) -> new HashSet<>()).add(value);

		try {
			return invertedResultIndex.getValuesCached(phaseClass, value);
		} catch (StorageException e) {
			LOGGER.error("Failed to read inverted phase values for " + phaseClass.getSimpleName() + " and " + value, e);
			return Collections.emptyList();
		}
	}

	@Override
	public <T extends IExtractedValue<D>, D extends Serializable> List<String> listAllPhaseValues(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass) {
		try {
			List<String> allKeys = invertedResultIndex.getAllKeysCached(phaseClass);
			// Listing all keys makes the element depend on every key currently present.
			queriedValues.computeIfAbsent(phaseClass, (x) -> new HashSet<>()).addAll(allKeys);
			return allKeys;
		} catch (StorageException e) {
			LOGGER.error("Failed to read all phase values for " + phaseClass.getSimpleName(), e);
			return Collections.emptyList();
		}
	}

	/**
	 * Persists the accumulated query information of this check and resets it for
	 * the next check.
	 */
	/* package */ void persistAndResetPhaseQueryInformation(CheckPhaseResultDependencyIndex phaseResultDependencyIndex)
			throws StorageException {
		// Dependencies are stored under the current uniform path, so this must run before the
		// context is reset to the next element.
		phaseResultDependencyIndex.updateDependencies(getUniformPath(), queriedOtherUniformPaths, queriedValues);

		// Clearing keeps one check's queries from being attributed to the next.
		queriedOtherUniformPaths.clear();
		queriedValues.clear();
	}

	//---------------------------FINDING CREATION------------------------------//

	@Override
	public CheckFindingBuilderBase buildFinding(String message, ElementLocation location) {
		// The finding builder needs checkInfo, so setCheckInfo must have been called first or this
		// throws a NullPointerException.
		CheckFindingBuilderBase findingBuilder = new CheckFindingBuilderBase(checkInfo.getId(), "Code Anomalies",
				message, location) {

			@Override
			public void storeFinding(IndexFinding finding) {
				CheckContext.this.storeFinding(finding);
			}
		};

		FindingPropertyList findingPropertyList = new FindingPropertyList();
		findingPropertyList.addProperty(CHECK_NAME_FINDING_PROPERTY_KEY, checkInfo.getReadableName());
		SetMap<String, String> guidelineMapping = checkInfo.getGuidelineMappingForLanguage(getLanguage());
		// Each guideline becomes one finding property whose values are joined with ", ", e.g.
		// {"A", "B"} gives "A, B".
		guidelineMapping.forEach(
				entry -> findingPropertyList.addProperty(entry.getKey(), StringUtils.concat(entry.getValue(), ", ")));
		findingBuilder.addFindingProperties(findingPropertyList);
		findingBuilder.setGuidelineMapping(guidelineMapping);
		return findingBuilder;
	}

	@Override
	public LocationBuilderBase buildLocation() {
		return new LocationBuilderBase(getUniformPath(), offsetTransformer, unfilteredLineOffsetConverter,
				filteredLineOffsetConverter, getLanguage());
	}
}
