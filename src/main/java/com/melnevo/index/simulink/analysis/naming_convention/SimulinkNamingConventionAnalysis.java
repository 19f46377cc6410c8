/*
 * Checks block names in a Simulink model against configurable naming patterns and records a
 * finding for each name that breaks its rule. initialize must run first: it builds one pattern per
 * naming role from the parameters, substituting named sub-expressions, and reads the
 * reference-check settings. analyzeModel then walks all blocks depth first and skips ignored
 * types. For each remaining block, analyzeBlock picks a pattern from the block type and its
 * position.
 */
package com.melnevo.index.simulink.analysis.naming_convention;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;
import com.melnevo.index.simulink.analysis.naming_convention.SubExpressionBasedNamingConventionAnalysisUtils.SubjectNamePattern;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.bouncycastle.util.Strings;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

@SimulinkFindingAnalysis(name = "Simulink naming", description = "Marks names that violate the naming conventions.", group = "Simulink Naming Conventions", qualityIndicator = "Code Anomalies")
public class SimulinkNamingConventionAnalysis extends SimulinkFindingAnalysisBase {

	/**
	 * Patterns for each naming role, all built in initialize; analyzeBlock chooses one by block
	 * type and placement.
	 */
	private SubjectNamePattern standardPortNamePattern;
	private SubjectNamePattern rootPortNamePattern;
	private SubjectNamePattern subsystemInstancePattern;
	private SubjectNamePattern signalNamePattern;
	private SubjectNamePattern librarySubsystemNamePattern;
	private SubjectNamePattern globalLibrarySubsystemNamePattern;

	/**
	 * Stays null when its parameter is empty, in which case no path is treated as a global library
	 * path.
	 */
	private Pattern globalLibraryPathPattern;

	/**
	 * Block types whose names are never checked, read from a comma-separated parameter with
	 * whitespace trimmed from each entry, so "Constant, Gain" gives Constant and Gain.
	 */
	private Set<String> ignoredBlockTypes;

	/**
	 * Compiled from the $SYS sub-expression when one is defined; while it is null, the reference
	 * prefix check never creates a finding.
	 */
	private Pattern systemIdentifierPattern;

	private boolean enableReferenceCheck;

	public void initialize(Map<String, String> parameters) throws SolmeRioException {
		Map<String, String> subExpressionMap = SubExpressionBasedNamingConventionAnalysisUtils
				.parseSubExpressions(parameters.get("Sub Expressions"));

		standardPortNamePattern = buildPattern("Port-Name Pattern (standard)", parameters, subExpressionMap);
		rootPortNamePattern = buildPattern("Port-Name Pattern (Root Ports)", parameters, subExpressionMap);
		subsystemInstancePattern = buildPattern("Subsystem Instance Pattern", parameters, subExpressionMap);
		signalNamePattern = buildPattern("Signal-Name Pattern", parameters, subExpressionMap);
		librarySubsystemNamePattern = buildPattern("Library Subsystem Pattern", parameters, subExpressionMap);
		globalLibrarySubsystemNamePattern = buildPattern("Global Library Subsystem Pattern", parameters,
				subExpressionMap);

		if (subExpressionMap.containsKey("$SYS")) {
			systemIdentifierPattern = Pattern.compile(subExpressionMap.get("$SYS"));
		}

		// Boolean.valueOf is true only for the text true, ignoring case, so a missing or any other
		// value leaves reference checking off.
		enableReferenceCheck = Boolean.valueOf(parameters.get("Enable checking of reference blocks"));

		String globalLibraryPathPattern = parameters.get("Global Library Path Pattern");
		if (!globalLibraryPathPattern.isEmpty()) {
			this.globalLibraryPathPattern = Pattern.compile(globalLibraryPathPattern);
		}

		ignoredBlockTypes = new HashSet<>(CollectionUtils.map(Arrays.asList(Strings.split(parameters.get("Ignored Block Types"), ',')), String::trim));
	}

	/**
	 * Builds a high-level {@link SubjectNamePattern} from the given parameter.
	 *
	 * @param patternName
	 *            name of the parameter
	 * @param analysisParameters
	 *            analysis parameters.
	 * @param subExpressionMap
	 *            substitution expressions.
	 */
	public static SubjectNamePattern buildPattern(String patternName, Map<String, String> analysisParameters,
			Map<String, String> subExpressionMap) {
		return SubExpressionBasedNamingConventionAnalysisUtils.buildPattern(patternName,
				analysisParameters.get(patternName), subExpressionMap);
	}

	/**
	 * Analyzes the model for naming rule violations. Creates findings for any violations.
	 */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		// Computed once per model, since the BuildInfo lookup gives the same answer for every
		// block.
		boolean modelHasBuildInfoBlock = hasBuildInfoBlock(model);
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if (!ignoredBlockTypes.contains(block.getType())) {
				analyzeBlock(block, model, modelHasBuildInfoBlock);
			}
		}
	}

	private void analyzeBlock(SimulinkBlock block, SimulinkModel model, boolean modelHasBuildInfoBlock) {
		boolean isTopLevelBlock = block.getParent() == model;

		switch (block.getType()) {
		case "SubSystem":
			// Only subsystems directly under the root of a library model count as library
			// subsystems; anywhere else, or in a non-library model, a subsystem is checked as an
			// instance.
			if (isTopLevelBlock && model.isLibrary()) {
				if (isInGlobalLibraryPath(uniformPath)) {
					checkBlockName(block, globalLibrarySubsystemNamePattern);
				} else {
					checkBlockName(block, librarySubsystemNamePattern);
				}
			} else {
				checkBlockName(block, subsystemInstancePattern);
			}
			break;
		case "Inport":
		case "InportShadow":
		case "Outport":
			// Ports directly under the root use the root-port pattern only when the model has a
			// BuildInfo reference block; otherwise they follow the standard port rule, as nested
			// ports do.
			if (isTopLevelBlock && modelHasBuildInfoBlock) {
				checkBlockName(block, rootPortNamePattern);
			} else {
				checkBlockName(block, standardPortNamePattern);
			}
			break;
		case "Reference":
			checkReferenceName(block);
			break;
		case "SignalSpecification":
			checkBlockName(block, signalNamePattern);
			break;
		default:
			break;
		}
	}

	private void checkReferenceName(SimulinkBlock block) {
		if (!enableReferenceCheck) {
			return;
		}
		String referencedBlockName = block.getReferencedBlockInfo().getBlockName();
		// The referenced name is split on slashes and its second segment is used, so lib/Sub/Block
		// yields Sub, which getFirstPart then cuts at the underscore separator.
		String[] referenceParts = referencedBlockName.split("/");
		if (referenceParts.length >= 2) {
			String referencedSubsystemName = referenceParts[1];
			String subsystemName = StringUtils.getFirstPart(referencedSubsystemName, '_');
			// A finding arises only when that name fully matches the $SYS pattern and the block
			// name does not start with that name followed by an underscore.
			if (systemIdentifierPattern != null && systemIdentifierPattern.matcher(subsystemName).matches()
					&& !block.getName().startsWith(subsystemName + "_")) {
				createFindingForBlock(block,
						block.getName() + " must begin with \"" + subsystemName + "_\" because it references "
								+ referencedBlockName);
			}
		}
	}

	private boolean isInGlobalLibraryPath(String uniformPath) {
		// find lets the pattern match anywhere inside the path instead of requiring the whole path
		// to match.
		return globalLibraryPathPattern != null && globalLibraryPathPattern.matcher(uniformPath).find();
	}

	/**
	 * Checks whether the given model contains a BuildInfo block that is a reference block.
	 */
	private static boolean hasBuildInfoBlock(SimulinkModel model) {
		// The BuildInfo block is looked up by its path directly under the model root, so one
		// nested inside a subsystem is not found.
		SimulinkBlock buildInfo = model.getBlock(model.getName() + "/BuildInfo");
		return buildInfo != null && buildInfo.isOfType("Reference");
	}

	private void checkBlockName(SimulinkBlock block, SubjectNamePattern blockNamePattern) {
		String name = block.getName();
		// An empty result means the name fits; a present one carries the text used as the finding
		// message.
		Optional<String> message = SubExpressionBasedNamingConventionAnalysisUtils.checkName(name, blockNamePattern);
		if (message.isPresent()) {
			createFindingForBlock(block, message.get());
		}
	}

	@Override
	protected String getFindingIndexPartition() {
		return "Simulink Checks";
	}
}
