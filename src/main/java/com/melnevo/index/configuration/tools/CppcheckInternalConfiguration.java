package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.findings.cppcheck.CppcheckRunner;
import com.melnevo.index.findings.cppcheck.CppcheckSynchronizer;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.core.registry.CheckMapping;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration providing support to run Cppcheck on all projects for which a
 * configuration exists.
 */
public class CppcheckInternalConfiguration extends ToolConfigurationBase {

	/** The finding category, shown in the configuration browser. */
	public static final String FINDING_CATEGORY = "cppcheck";

	/** filename for cppcheck finding-to-quality-indicator mappings */
	private static final String CPPCHECK_MAPPINGS_TSV = "2_7/check-mappings.tsv";

	/** filename for cppcheck checks */
	public static final String CHECKS_FILE = "2_7/checks.txt";

	/**
	 * Default regex for the {@link #enabledChecksForCRegex} configuration option.
	 */
	public static final String DEFAULT_ENABLED_CHECKS_FOR_C_REGEX = ".*";

	/**
	 * Maps each finding group from the mappings TSV to its quality-indicator category. It is
	 * filled once in the constructor and read by determineQualityIndicator().
	 */
	private final Map<String, String> groupToCategory = new HashMap<>();

	/**
	 * Regex for specifying which checks should be executed for C code.
	 *
	 * <p>
	 * The regex syntax follows the regex syntax of {@link java.util.regex.Pattern}.
	 *
	 * <p>
	 * By default, all rules which are enabled and of {@link ELanguage#CPP} are
	 * executed. Some of those are not applicable to C which results in confusing
	 * results. Editing this flag allows the user to explicitly enable/disable which
	 * rules are executed on C code. Note that the rule needs to be selected/enabled
	 * in the profile in the first place. This option only allows to disable it
	 * further.
	 */
	@ConfigExposed(name = "Cppcheck: Enabled Checks for C", description = "Regex filter for cppcheck check names that can be run on C code (all checks are executed for C++ code). Checks are executed if the corresponding rule is selected in the analysis profile.", visibility = EConfigVisibility.EXPERT)
	public String enabledChecksForCRegex = DEFAULT_ENABLED_CHECKS_FOR_C_REGEX;

	/**
	 * Builds one FindingDescriptor for each check listed in the checks file. A check with no
	 * mapping row is logged and skipped. A mapping with no default enablement is skipped silently.
	 */
	public CppcheckInternalConfiguration() {
		super(EAnalysisTool.CPPCHECK_INTERNAL, FINDING_CATEGORY);

		// lists all checks supported by cppcheck, one check per line
		List<String> checkIds = loadAvailableCheckIds();
		// The mappings have to be loaded, and the group map filled, before the loop, because
		// registerFinding() and later indicator lookups depend on them.
		Map<String, CheckMapping> configuredChecks = loadCheckMappings();
		initializeGroupToCategoryMap(configuredChecks);

		// Descriptions come from the cppcheck executable, and only when it is installed. Otherwise
		// every check gets the "No description provided" text.
		Map<String, String> descriptions = Collections.emptyMap();
		if (CppcheckRunner.cppCheckIsAvailable()) {
			descriptions = CppcheckRunner.getCheckDescriptions();
		}

		// iterate over all available checks and create FindingDescriptor objects for them
		for (String checkId : checkIds) {
			CheckMapping checkMapping = configuredChecks.get(checkId);
			if (checkMapping == null) {
				logMissingCheckMapping(checkId);
				continue;
			}

			// A null default enablement means the check is not offered as a finding at all.
			EFindingEnablement enablement = checkMapping.defaultEnablement;
			if (enablement == null) {
				continue;
			}

			String readableCheckName = checkMapping.readableCheckName;
			// Findings are tied only to CPP. C code is filtered later, at run time, through
			// enabledChecksForCRegex.
			FindingDescriptor finding = new FindingDescriptor(
					readableCheckName,
					tool,
					EnumSet.of(ELanguage.CPP),
					enablement,
					descriptions.getOrDefault(
							checkId,
							"No description provided for check " + checkId + " by the cppcheck executable."
					)
			);
			String group = getGroup(checkMapping.group);
			registerFinding(finding, group, checkId);
		}

		autoExpose();
	}

	private static void logMissingCheckMapping(String checkId) {
		LogManager.getLogger().error("Ignoring Cppcheck check " + checkId + " due to missing mapping in "
				+ CPPCHECK_MAPPINGS_TSV + ". Mappings file should be updated. Please inform q-model guild.");
	}

	@Override
	protected String determineQualityIndicator(String groupName) {
		// Groups missing from the mappings file fall back to a shared "Uncategorized Cppcheck
		// Checks" indicator instead of failing.
		return groupToCategory.getOrDefault(groupName, "Uncategorized Cppcheck Checks");
	}

	/** Load mapping from finding group to quality indicator group */
	private void initializeGroupToCategoryMap(Map<String, CheckMapping> configuredChecks) {
		for (CheckMapping checkMapping : configuredChecks.values()) {
			String group = checkMapping.group;
			String category = checkMapping.category;

			// Validation runs against the map as it stands before this put, so a group that
			// appears again with a different category is caught by validateGroupToCategoryMapping.
			CheckMapping.validateGroupToCategoryMapping(group, category, groupToCategory);
			groupToCategory.put(group, category);
		}
	}

	/** Reads the configured check mappings. */
	public static Map<String, CheckMapping> loadCheckMappings() {
		// The resource is resolved relative to CppcheckSynchronizer, not this class, so the TSV
		// must sit next to that class's resources.
		Resource mappingsFile = Resource.of(CppcheckSynchronizer.class, CPPCHECK_MAPPINGS_TSV);
		return CheckMapping.readMappingsFromTsv(mappingsFile);
	}

	/** Reads the list of available checks. */
	public static List<String> loadAvailableCheckIds() {
		ArrayList<String> checkNames = new ArrayList<>();

		String listFileContents =  Resource.of(CppcheckSynchronizer.class, CHECKS_FILE).getContent();
		for (String line : StringUtils.splitLines(listFileContents)) {
			line = line.trim();
			// Lines starting with "//" are comments and blank lines are skipped. Every other line,
			// once trimmed, is a check id, and duplicates are kept.
			if (line.startsWith("//") || line.isEmpty()) {
				continue;
			}
			checkNames.add(line);
		}
		return checkNames;
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// skip if no verifications are selected
		List<String> selectedChecks = getActiveFindingGroupNames();
		// With no active check groups, no trigger is created and the base class configuration is
		// skipped.
		if (selectedChecks.isEmpty()) {
			return;
		}

		TriggerBuilder trigger = new TriggerBuilder(CppcheckSynchronizer.class, ETriggerConcurrency.PARALLEL);
		// The synchronizer receives the active group names as a block parameter, plus the C filter
		// regex as written by the user. The regex is not checked here.
		trigger.addBlockParameters("checks", selectedChecks);
		trigger.addBlockParameter("enabled-checks-for-c-regex", enabledChecksForCRegex);
		proxy.createTrigger(trigger);

		super.configureProject(proxy);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		// The C regex option is only made global when the internal cppcheck tool is selected.
		if (!tools.contains(EAnalysisTool.CPPCHECK_INTERNAL)) {
			return;
		}
		super.registerQualityIndicators(template, languages, tools);
		template.registerGlobalOption(getOptionForField("enabledChecksForCRegex"));
	}
}
