package com.melnevo.index.check;

import com.google.common.base.Preconditions;

import eu.cqse.check.CheckTextRegionLocation;
import eu.cqse.check.framework.core.CheckInfo;
import eu.cqse.check.framework.core.FindingPropertyList;
import eu.cqse.check.framework.core.ICheckContext;
import eu.cqse.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.cqse.check.framework.core.phase.IExtractedValue;
import eu.cqse.check.framework.core.phase.IGlobalExtractionPhase;
import eu.cqse.check.framework.scanner.ELanguage;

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
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.ui.SimulinkLineUIData;
import org.solmerio.lib.simulink.ui.StateflowNodeUiData;
import org.solmerio.lib.simulink.ui.StateflowTransitionUiData;

/**
 * Collects the findings and phase-value queries of one check run on the current element; both must
 * be harvested and reset between runs.
 */
public class CheckContext extends TokenElementContext implements ICheckContext {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String INSTANCES_PROPERTY = "Instances";

	/**
	 * Key for the finding property holding the character length of the finding's
	 * region.
	 */
	private static final String LENGTH_PROPERTY = "Character Length";

	/**
	 * Property key under which each finding stores the readable name of the check that created it.
	 */
	public static final String CHECK_NAME_FINDING_PROPERTY_KEY = "Check";

	/**
	 * Findings grouped by the uniform path of their location; one path can carry many findings.
	 */
	private final ListMap<String, IndexFinding> uniformPathToFindings = new ListMap<>();

	/** The {@link CheckInfo} for the currently running check. */
	private CheckInfo checkInfo = null;

	/** The index holding the results of the global extraction phases. */
	private final CheckPhaseResultIndex resultIndex;

	/** The inverted index holding the results of the global extraction phases. */
	private final InvertedCheckPhaseResultIndex invertedResultIndex;

	/**
	 * The phases and their associated uniform paths of all phase values read by this
	 * check. Only those for other uniform paths are recorded, not for the main unit.
	 */
	private final Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> queriedOtherUniformPaths = new HashMap<>();

	/**
	 * The phases and their associated keys for all phase values read by this check.
	 */
	private final Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> queriedValues = new HashMap<>();

	/**
	 * Must be set before any finding is created, since createFindingForLocation iterates it
	 * without a null check.
	 */
	private Map<String, String> findingProperties;

	/**
	 * Creates a new context, based on a global {@link CheckPhaseResultIndex} and
	 * {@link InvertedCheckPhaseResultIndex}.
	 */
	public CheckContext(CheckPhaseResultIndex resultIndex, InvertedCheckPhaseResultIndex invertedResultIndex) {
		this.resultIndex = resultIndex;
		this.invertedResultIndex = invertedResultIndex;
	}

	/** Sets the {@link CheckInfo} of the currently running check. */
	public void setCheckInfo(CheckInfo checkInfo) {
		// A null check info is rejected here, because creating findings dereferences it.
		this.checkInfo = Objects.requireNonNull(checkInfo);
	}

	@Override
	public String getCheckId() {
		// Null until setCheckInfo has been called.
		if (checkInfo != null) {
			return checkInfo.getId();
		}
		return null;
	}

	@Override
	public void createFindingForElement(String message) {
		createFindingForElement(message, null);
	}

	@Override
	public void createFindingForElement(String message, FindingPropertyList properties) {
		// The element itself is the location, so the same path serves as both the uniform path and
		// the element path.
		ElementLocation location = new ElementLocation(getUniformPath(), getUniformPath());
		IndexFinding finding = createFindingForLocation(message, location);

		if (properties != null) {
			finding.addProperties(properties.getPropertyList());
		}
	}

	@Override
	public void createFindingForLines(String message, int startLine, int endLine, ETextViewOption textView) {
		createFindingForLines(message, startLine, endLine, textView, null);
	}

	@Override
	public void createFindingForLines(String message, int startLine, int endLine, ETextViewOption textView,
			FindingPropertyList properties) {

		Optional<TextRegionLocation> location = createTextRegionLocation(startLine, endLine, textView);
		if (location.isPresent()) {
			IndexFinding finding = createFindingForLocation(message, location.get());

			if (properties != null) {
				finding.addProperties(properties.getPropertyList());
			}
		}
	}

	/**
	 * Creates a new text region location in the given text view. Returns empty if no
	 * text region can be created, because the complete region has been filtered out.
	 */
	private Optional<TextRegionLocation> createTextRegionLocation(int startLine, int endLine, ETextViewOption textView) {
		if (textView == ETextViewOption.UNFILTERED_CONTENT) {
			int unfilteredStartOffset = unfilteredLineOffsetConverter.getOffset(startLine);
			// The end offset is one before the start of the following line, so the region covers
			// the whole end line. With line 3 starting at 40 and line 4 at 60, lines 3 to 3 give
			// 40 to 59.
			int unfilteredEndOffset = unfilteredLineOffsetConverter.getOffset(endLine + 1) - 1;

			// skip if complete region has been filtered out
			if (offsetTransformer.isFilteredOffset(unfilteredStartOffset)
					&& offsetTransformer.isFilteredOffset(unfilteredEndOffset)) {
				// A finding is dropped only if both ends lie in filtered text; a partially
				// filtered region is kept.
				return Optional.empty();
			}
			return Optional.of(createTextRegionLocationForUnfilteredOffsets(unfilteredStartOffset, unfilteredEndOffset));
		} else {
			int startOffset = filteredLineOffsetConverter.getOffset(startLine);
			// Offsets here refer to the filtered content and are mapped back to unfiltered offsets
			// before the location is built.
			int endOffset = filteredLineOffsetConverter.getOffset(endLine + 1) - 1;

			return Optional.of(createTextRegionLocationForFilteredOffsets(startOffset, endOffset));
		}
	}

	/**
	 * Creates {@link TextRegionLocation} (specifically, the
	 * {@link TextRegionLocation#getUniformPath()} and
	 * {@link TextRegionLocation#getElementUniformPath()}) based on the provided
	 * character offsets in the <code>filteredContent</code> of this file
	 */
	private TextRegionLocation createTextRegionLocationForFilteredOffsets(int startOffset, int endOffset) {
		int unfilteredStartOffset = offsetTransformer.getUnfilteredOffset(startOffset);
		int unfilteredEndOffset = offsetTransformer.getUnfilteredOffset(endOffset);
		return createTextRegionLocationForUnfilteredOffsets(unfilteredStartOffset, unfilteredEndOffset);
	}

	/**
	 * Creates {@link TextRegionLocation} (specifically, the
	 * {@link TextRegionLocation#getUniformPath()} and
	 * {@link TextRegionLocation#getElementUniformPath()}) based on the provided
	 * character offsets in the <code>unfilteredContent</code> of this file
	 */
	private TextRegionLocation createTextRegionLocationForUnfilteredOffsets(int unfilteredStartOffset,
			int unfilteredEndOffset) {
		int unfilteredStartLine = unfilteredLineOffsetConverter.getLine(unfilteredStartOffset);
		int unfilteredEndLine = unfilteredLineOffsetConverter.getLine(unfilteredEndOffset);
		// Stored locations always use unfiltered offsets and lines, whichever view the caller
		// used.
		return new TextRegionLocation(getUniformPath(), getUniformPath(), unfilteredStartOffset, unfilteredEndOffset,
				unfilteredStartLine,
				unfilteredEndLine);
	}

	/**
	 * Creates one finding per given region inside the current file; each finding
	 * contains all of them (including itself) as sibling findings. This is done if
	 * a check generates repeating and equivalent findings for various locations in
	 * the same file.
	 * <p>
	 * Each finding is annotated with the number of instances
	 * (<code>regions.size()</code>) and the character length of its region.
	 */
	@Override
	public void createFindingForSiblingsInCurrentFile(String message, List<OffsetBasedRegion> regions,
			List<FindingPropertyList> properties) {
		// A set, so a finding that equals an earlier one is stored only once as a sibling.
		Set<DetachedFinding> findings = new HashSet<>();
		for (int i = 0; i < regions.size(); i++) {
			OffsetBasedRegion region = regions.get(i);
			int unfilteredStartOffset = offsetTransformer.getUnfilteredOffset(region.getStart());
			int unfilteredEndOffset = offsetTransformer.getUnfilteredOffset(region.getEnd());
			int unfilteredStartLine = unfilteredLineOffsetConverter.getLine(unfilteredStartOffset);
			int unfilteredEndLine = unfilteredLineOffsetConverter.getLine(unfilteredEndOffset);
			IndexFinding finding = createFindingForLocation(message, new TextRegionLocation(getUniformPath(),
					getUniformPath(), unfilteredStartOffset, unfilteredEndOffset, unfilteredStartLine, unfilteredEndLine));

			findings.add(finding);
			// Every finding reports the total number of regions, including itself.
			finding.setProperty(INSTANCES_PROPERTY, regions.size());

			// The length uses the region's own offsets, before they are mapped to unfiltered ones.
			finding.setProperty(LENGTH_PROPERTY, region.getEnd() - region.getStart());

			// The property list may be shorter than the region list; regions without a matching
			// entry get no extra properties.
			if (properties != null && properties.size() > i) {
				finding.addProperties(properties.get(i).getPropertyList());
			}
		}
		// add all findings to each other as siblings
		findings.forEach(siblingFinding -> siblingFinding.addSiblingFindings(findings));
	}

	/** Creates a single finding at mainLocation with siblingLocations as sibling locations. */
	@Override
	public void createFindingForSiblings(String message, CheckTextRegionLocation mainLocation,
			List<CheckTextRegionLocation> siblingLocations) {
		// The main location must not appear among its siblings, or it would be counted twice in
		// the instance count.
		Preconditions.checkState(!siblingLocations.contains(mainLocation),
				"The list of sibling locations must not contain the main location.");
		IndexFinding finding = createFindingForLocation(message,
				new TextRegionLocation(getUniformPath(), getUniformPath(), mainLocation.rawStartOffset,
						mainLocation.rawEndOffset, mainLocation.rawStartLine, mainLocation.rawEndLine));
		// As in the per-file variant, the instance count here includes the main location.
		finding.setProperty(INSTANCES_PROPERTY, siblingLocations.size() + 1);
		finding.setProperty(LENGTH_PROPERTY, mainLocation.rawEndOffset - mainLocation.rawStartOffset);
		for (CheckTextRegionLocation siblingLocation : siblingLocations) {
			// Siblings keep their own uniform path, so they may lie in other files.
			finding.addSiblingLocation(
					new TextRegionLocation(siblingLocation.uniformPath, siblingLocation.uniformPath,
							siblingLocation.rawStartOffset, siblingLocation.rawEndOffset, siblingLocation.rawStartLine,
							siblingLocation.rawEndLine));
		}
	}

	/** Creates the finding for the given location. */
	@Override
	public void createFindingForOffsets(String message, int startOffset, int endOffset, ETextViewOption view) {

		if (view == ETextViewOption.UNFILTERED_CONTENT) {

			// skip if complete region has been filtered out
			if (offsetTransformer.isFilteredOffset(startOffset) && offsetTransformer.isFilteredOffset(endOffset)) {
				// A region is skipped only if both ends lie in filtered text.
				return;
			}

			// In the unfiltered view the offsets are used as given; only the lines are derived
			// from them.
			int unfilteredStartLine = unfilteredLineOffsetConverter.getLine(startOffset);
			int unfilteredEndLine = unfilteredLineOffsetConverter.getLine(endOffset);

			TextRegionLocation location = new TextRegionLocation(getUniformPath(), getUniformPath(), startOffset,
					endOffset, unfilteredStartLine, unfilteredEndLine);
			createFindingForLocation(message, location);

		} else {

			// Filtered offsets are mapped to unfiltered ones first, because line numbers and
			// stored offsets refer to the unfiltered content.
			int unfilteredStartOffset = offsetTransformer.getUnfilteredOffset(startOffset);
			int unfilteredEndOffset = offsetTransformer.getUnfilteredOffset(endOffset);
			int unfilteredStartLine = unfilteredLineOffsetConverter.getLine(unfilteredStartOffset);
			int unfilteredEndLine = unfilteredLineOffsetConverter.getLine(unfilteredEndOffset);

			TextRegionLocation location = new TextRegionLocation(getUniformPath(), getUniformPath(), unfilteredStartOffset,
					unfilteredEndOffset, unfilteredStartLine, unfilteredEndLine);
			createFindingForLocation(message, location);
		}
	}

	@Override
	public void createFindingForSimulinkBlock(String message, SimulinkBlock block, FindingPropertyList properties) {
		// Simulink locations are only meaningful for Simulink models; any other language fails
		// fast.
		Preconditions.checkState(getLanguage() == ELanguage.SIMULINK,
				"Cannot create simulink-location finding since the current element is no Simulink model.");
		QualifiedNameLocation location = new QualifiedNameLocation(block.getId(), getUniformPath(), getUniformPath());
		IndexFinding finding = createFindingForLocation(message, location);

		if (properties != null) {
			finding.addProperties(properties.getPropertyList());
		}
	}

	@Override
	public void createFindingForSimulinkLine(String message, SimulinkLine line, FindingPropertyList properties) {
		Preconditions.checkState(getLanguage() == ELanguage.SIMULINK,
				"Cannot create simulink-location finding since the current element is no Simulink model.");
		// Lines are addressed by a derived id rather than a block id.
		QualifiedNameLocation location = new QualifiedNameLocation(SimulinkLineUIData.obtainArtificialId(line),
				getUniformPath(), getUniformPath());
		IndexFinding finding = createFindingForLocation(message, location);

		if (properties != null) {
			finding.addProperties(properties.getPropertyList());
		}
	}

	/**
	 * Creates the finding for the given location.
	 */
	private IndexFinding createFindingForLocation(String message, ElementLocation location) {
		// Requires setCheckInfo to have been called; otherwise this throws a NullPointerException.
		IndexFinding finding = new IndexFinding(checkInfo.getId(), "Code Anomalies",
				message, location);
		finding.setProperty(CHECK_NAME_FINDING_PROPERTY_KEY, checkInfo.getReadableName());

		// Shared properties are set after the check name, so an entry keyed "Check" overrides it.
		for (Map.Entry<String, String> findingProperty : findingProperties.entrySet()) {
			finding.setProperty(findingProperty.getKey(), findingProperty.getValue());
		}

		// Grouped by the location's uniform path, which for sibling-created findings is always the
		// current file.
		uniformPathToFindings.add(location.getUniformPath(), finding);
		return finding;
	}

	/**
	 * Returns the map from uniform paths to the list of all findings created at
	 * them.
	 */
	public ListMap<String, IndexFinding> getUniformPathToFindings() {
		return uniformPathToFindings;
	}

	@Override
	public <T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseResult(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass) {
		// The query is recorded only when the returned function is invoked, not when it is
		// created.
		return (uniformPath) -> readPhaseValues(phaseClass, uniformPath);
	}

	/**
	 * Reads the phase values for the phase class and the uniform path and records
	 * the query.
	 */
	private <T extends IExtractedValue<D>, D extends Serializable> List<T> readPhaseValues(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass, String uniformPath) {
		// Reads of the current file are not recorded as dependencies.
		if (!getUniformPath().equals(uniformPath)) {
			queriedOtherUniformPaths.computeIfAbsent(phaseClass, x -> new HashSet<>()).add(uniformPath);
		}

		try {
			return resultIndex.getValuesCached(phaseClass, uniformPath);
		} catch (StorageException e) {
			LOGGER.error("Failed to read phase values for " + phaseClass.getSimpleName() + " and " + uniformPath, e);
			// Storage failures are logged and treated as no values, so a check continues with
			// empty results.
			return Collections.emptyList();
		}
	}

	@Override
	public <T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseInvertedResult(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass) {
		return (value) -> readInvertedPhaseValues(phaseClass, value);
	}

	/**
	 * Reads the inverted phase values for the phase class and the key and records
	 * the query.
	 */
	private <T extends IExtractedValue<D>, D extends Serializable> List<T> readInvertedPhaseValues(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass, String value) {
		// Every queried key is recorded, even if the read fails afterwards.
		queriedValues.computeIfAbsent(phaseClass, x -> new HashSet<>()).add(value);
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
			// All listed keys count as queried, so a change to any of them marks this file as
			// dependent.
			queriedValues.computeIfAbsent(phaseClass, x -> new HashSet<>()).addAll(allKeys);
			return allKeys;
		} catch (StorageException e) {
			LOGGER.error("Failed to read all phase values for " + phaseClass.getSimpleName(), e);
			return Collections.emptyList();
		}
	}

	/**
	 * Persists the recorded queries of phase values made by this check as
	 * dependencies of the current uniform path and resets them.
	 */
	void persistAndResetPhaseQueryInformation(CheckPhaseResultDependencyIndex phaseResultDependencyIndex)
			throws StorageException {
		// The sets are cleared only after a successful update; if it throws, the recorded queries
		// remain.
		phaseResultDependencyIndex.updateDependencies(getUniformPath(), queriedOtherUniformPaths, queriedValues);
		queriedOtherUniformPaths.clear();
		queriedValues.clear();
	}

	/**
	 * Sets the properties which will be directly attached to all
	 * {@link IndexFinding}s.
	 */
	public void setFindingProperties(Map<String, String> findingProperties) {
		// The map is kept as given and read each time a finding is created.
		this.findingProperties = findingProperties;
	}

	@Override
	public void createFindingForStateflowTransition(String message, StateflowTransition transition,
			FindingPropertyList properties) {
		Preconditions.checkState(getLanguage() == ELanguage.SIMULINK,
				"Cannot create simulink-location finding since the current element is no Simulink model.");
		// Stateflow transitions are located through an extracted qualified name.
		String qualifiedName = StateflowTransitionUiData.extractQualifiedName(transition);
		QualifiedNameLocation location = new QualifiedNameLocation(qualifiedName, getUniformPath(), getUniformPath());
		IndexFinding finding = createFindingForLocation(message, location);

		if (properties != null) {
			finding.addProperties(properties.getPropertyList());
		}
	}

	@Override
	public void createFindingForStateflowNode(String message, StateflowNodeBase node,
			FindingPropertyList properties) {
		Preconditions.checkState(getLanguage() == ELanguage.SIMULINK,
				"Cannot create simulink-location finding since the current element is no Simulink model.");
		// Stateflow nodes are located the same way as transitions, through an extracted qualified
		// name.
		String qualifiedName = StateflowNodeUiData.extractQualifiedName(node);
		QualifiedNameLocation location = new QualifiedNameLocation(qualifiedName, getUniformPath(), getUniformPath());
		IndexFinding finding = createFindingForLocation(message, location);

		if (properties != null) {
			finding.addProperties(properties.getPropertyList());
		}
	}
}
