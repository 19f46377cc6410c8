package com.melnevo.index.configuration.tools;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.findings.clangtidy.ClangTidySynchronizer;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.core.registry.CheckMapping;
import eu.cqse.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.IConfigOptionDescriptorBehaviour;
import org.solmerio.engine.index.configuration.model.StringOptionDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.step.AnalysisStepParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.text.identifier.CompoundBreaker;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configures analysis with Clang-Tidy.
 */
public class ClangTidyConfiguration extends ToolConfigurationBase {

	/**
	 * Lazily matches everything up to the first run of four or more '=' characters, that is, the
	 * rst title and its underline.
	 */
	private static final Pattern DESCRIPTION_REMOVE_HEADING_PATTERN = Pattern.compile("(?s)^.*?====+");
	private static final Pattern DESCRIPTION_REMOVE_REDIRECT_TARGET_PATTERN = Pattern.compile(
			"`[^`]*`\\s+redirects\\s+here\\s+as\\s+an\\s+alias\\s+for\\s+this\\s+check.\\s*");
	/**
	 * Matches from the first line starting with "Option", "Options" or ".. option::" to the end of
	 * the text, so everything after it is treated as the options part.
	 */
	private static final Pattern DESCRIPTION_OPTIONS_SECTION_PATTERN = Pattern.compile(
			"(?s)\n(Options?\\s*|.. option::.*?)\n.*$");
	private static final Pattern DESCRIPTION_MATCH_CODE_BLOCKS_PATTERN = Pattern.compile(
			"(?s)\n\\.\\. code-block::.*?\n+(.*?)\r?\n(?=(\\r?\\n\\S|$))");
	private static final Pattern DESCRIPTION_MATCH_PRE_BLOCKS_PATTERN = Pattern.compile(
			"(?s)\n\\.\\. code::\n+(.*?)\r?\n(?=(\\r?\\n\\S|$))");
	/**
	 * Must run before the plain ".. code::" pattern; otherwise "code:: c++" blocks would be missed
	 * as language-tagged, since the plain one requires a newline right after "::".
	 */
	private static final Pattern DESCRIPTION_MATCH_PRE_CPP_BLOCKS_PATTERN = Pattern.compile(
			"(?s)\n\\.\\. code:: c\\+{0,2}\n+(.*?)\r?\n(?=(\\r?\\n\\S|$))");
	private static final Pattern DESCRIPTION_MATCH_ALIAS_REDIRECTION_PATTERN = Pattern.compile(
			"^\\s*(?:The\\s+\\S+\\s+check\\s+is\\s+an\\s+alias,\\s*please\\s+see\\s+"
					+ "|This\\s+check\\s+is\\s+an\\s+alias\\s+for\\s+)`([^ `]+)");
	private static final Pattern DESCRIPTION_MATCH_LINKS_PATTERN = Pattern.compile(
			"(?s)`([^`<]+)\\s*<([^<>`]*?)>`_");
	/**
	 * Captures an option name and its text up to the next ".. option" or the end; used only on the
	 * split-off options part.
	 */
	private static final Pattern DESCRIPTION_SINGLE_OPTION_PATTERN = Pattern.compile(
			"(?s).. option::\\s*(\\S+)\\s*\n(.*?)(?=.. option|$)");

	/** The general category for all Clang-Tidy findings. */
	public static final String FINDING_CATEGORY = "clang-tidy";
	/**
	 * These three resources share one version folder; the descriptions path below uses the same
	 * folder and must be changed with them.
	 */
	private static final String CLANG_TIDY_MAPPINGS_TSV = "13_0_1/clang-tidy-mappings.tsv";
	private static final String OPTIONS_FILE = "13_0_1/options.txt";
	private static final String CHECKS_FILE = "13_0_1/checks.txt";

	/** Config options for checks, stores the values. */
	private final TreeMap<String, String> checkOptions = loadCheckOptionsFromClangTidy();

	/** Default value for the "enabledChecksForCRegex" field. */
	public static final String DEFAULT_ENABLED_CHECKS_FOR_C_REGEX = ".*";

	/**
	 * Regex filter for checks that are executed on C code. By default, all checks are executed on C++ code. But some
	 * checks may be excluded for performance problems or irrelevant findings (e.g. C++ naming).
	 */
	@ConfigExposed(name = "Clang-Tidy: Enabled Checks for C", description = "Regex filter for clang-tidy check names "
			+ "that can be run on C code (all checks are executed for C++ code). "
			+ "Checks are executed if the corresponding "
			+ "rule is selected in the analysis profile.", visibility = EConfigVisibility.EXPERT)
	public String enabledChecksForCRegex = DEFAULT_ENABLED_CHECKS_FOR_C_REGEX;

	/** Parses check options and their default values. */
	private static TreeMap<String, String> loadCheckOptionsFromClangTidy() {
		TreeMap<String, String> optionsAndDefaultValues = new TreeMap<>();
		// Reads "- key:" / "value:" line pairs; a value seen before any key is dropped, and a
		// later duplicate key overwrites the earlier default.
		String listFileContents = Resource.of(ClangTidySynchronizer.class, OPTIONS_FILE).getContent();

		String optionName = null;
		for (String line : StringUtils.splitLines(listFileContents)) {
			line = line.trim();
			if (line.startsWith("- key:")) {
				optionName = line.substring("- key:".length()).trim();
			} else if (line.startsWith("value:")) {
				// Surrounding single quotes are removed, so a line like value: 'abc' stores abc.
				String defaultValue = StringUtils.removeSingleQuotes(line.substring("value:".length()).trim());
				if (optionName != null) {
					optionsAndDefaultValues.put(optionName, defaultValue);
				}
			}
		}
		return optionsAndDefaultValues;
	}

	/** Maps Clang-Tidy check groups to the name of the quality indicator that they should be associated with. */
	private final Map<String, String> groupToCategory = new HashMap<>();

	/** Constructor. */
	public ClangTidyConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.CLANG_TIDY, FINDING_CATEGORY);

		try {
			// Checks without a mapping are logged and skipped, and mappings without a default
			// enablement are skipped silently, so only mapped, activatable checks get descriptors.
			List<String> checkIds = loadAvailableCheckIds();
			Map<String, CheckMapping> configuredChecks = loadCheckMappings();
			// Built from all mappings before registration, so determineQualityIndicator sees every
			// group even for skipped checks.
			initializeGroupToCategoryMap(configuredChecks);

			for (String checkId : checkIds) {
				CheckMapping checkMapping = configuredChecks.get(checkId);
				if (checkMapping == null) {
					logMissingCheckMapping(checkId);
					continue;
				}

				EFindingEnablement enablement = checkMapping.defaultEnablement;
				if (enablement == null) {
					// check is not activatable
					continue;
				}

				registerFindingDescriptorAndConfigOptions(checkId, checkMapping, enablement);
			}
		} catch (IOException e) {
			throw new ProjectConfigurationException(e);
		}

		// Runs after all check options have been added, so they are exposed together with the
		// annotated fields.
		autoExpose();
	}

	/** Registers a {@link FindingDescriptor} for this check. */
	private void registerFindingDescriptorAndConfigOptions(String checkId, CheckMapping checkMapping,
			EFindingEnablement enablement) throws IOException {
		String readableCheckName = checkMapping.readableCheckName;
		Map<String, String> descriptions = loadCheckAndOptionDescriptions(checkId);

		FindingDescriptor finding = new FindingDescriptor(readableCheckName, tool, determineCheckLanguages(checkId),
				enablement, descriptions.getOrDefault(checkId, "No description provided for check " + checkId
				+ " by the Clang-Tidy analyzer project."));
		String group = getGroup(checkMapping.group);
		registerFinding(finding, group, checkId);

		String optionPrefix = checkId + ".";
		// Options belong to a check when their name starts with "checkId.", e.g. check "a-b" owns
		// "a-b.MaxSize".
		for (String optionId : filterOptionNamesStartingWith(optionPrefix, checkOptions)) {
			ConfigOptionDescriptorBase option = addCheckOption(optionId, optionPrefix, readableCheckName,
					descriptions);
			registerOption(option, group);
		}
	}

	private static void logMissingCheckMapping(String checkId) {
		LogManager.getLogger().error(
				"Ignoring Clang-Tidy check " + checkId + " due to missing mapping in " + CLANG_TIDY_MAPPINGS_TSV
						+ ". Mappings file should be updated. Please inform q-model guild.");
	}

	private static List<String> filterOptionNamesStartingWith(String optionPrefix,
			TreeMap<String, String> checkOptions) {
		List<String> optionNames = new ArrayList<>();
		// The TreeMap keeps names sorted, so all keys with the prefix form one contiguous run
		// right after it; iteration stops at the first non-matching key.
		for (String key = checkOptions.higherKey(optionPrefix); key != null && key
				.startsWith(optionPrefix); key = checkOptions.higherKey(key)) {
			optionNames.add(key);
		}
		return optionNames;
	}

	private void initializeGroupToCategoryMap(Map<String, CheckMapping> configuredChecks) {
		for (CheckMapping checkMapping : configuredChecks.values()) {
			String group = checkMapping.group;
			String category = checkMapping.category;
			// Validated against the groups seen so far before the new entry is stored.
			CheckMapping.validateGroupToCategoryMapping(group, category, groupToCategory);
			groupToCategory.put(group, category);
		}
	}

	/**
	 * Loads the file providing mapping from findings to their respective categories.
	 */
	@VisibleForTesting
	public static Map<String, CheckMapping> loadCheckMappings() {
		Resource mappingsFile = Resource.of(ClangTidySynchronizer.class, CLANG_TIDY_MAPPINGS_TSV);
		return CheckMapping.readMappingsFromTsv(mappingsFile);
	}

	/**
	 * Loads the IDs of the available Clang-Tidy checks from the checks file, skipping comment and empty lines.
	 */
	private static List<String> loadAvailableCheckIds() {
		ArrayList<String> checkNames = new ArrayList<>();

		String listFileContents = Resource.of(ClangTidySynchronizer.class, CHECKS_FILE).getContent();

		for (String line : StringUtils.splitLines(listFileContents)) {
			line = line.trim();
			if (line.startsWith("//") || line.isEmpty()) {
				continue;
			}

			checkNames.add(line);
		}
		return checkNames;
	}

	/** Registers a corresponding Config option for the given finding category. */
	private ConfigOptionDescriptorBase addCheckOption(String optionName, String optionPrefix, String prettyCheckName,
			Map<String, String> descriptions) {
		// Strips the "checkId." prefix and splits the compound, e.g. "MaxSize" becomes "Max Size".
		String simpleName = optionName.substring(optionPrefix.length());
		String prettyName = StringUtils.concat(CompoundBreaker.breakCompound(simpleName, false), " ");

		String description = descriptions.getOrDefault(optionName, "");
		ConfigOptionDescriptorBase option = new StringOptionDescriptor(prettyCheckName + ": " + prettyName, description,
				false, new IConfigOptionDescriptorBehaviour() {
			@Override
			public void storeValue(Object value) {
				// Values are written into the shared option map, which configureProject passes on
				// to the trigger.
				checkOptions.put(optionName, String.valueOf(value));
			}

			@Override
			public Object retrieveValue() {
				return checkOptions.get(optionName);
			}

			@Override
			public String getTypeName() {
				return String.class.getSimpleName();
			}
		});
		addOption(option);
		return option;
	}

	/**
	 * Determines with which language the given check is compatible. The Clang-Tidy metadata unfortunately doesn't
	 * provide this information, so we must resort to heuristics.
	 */
	public static Set<ELanguage> determineCheckLanguages(String checkName) {
		// Matching is case-insensitive and "objc" wins over "darwin"; everything else is treated
		// as C++ only.
		if (checkName.toLowerCase().contains("objc")) {
			return EnumSet.of(ELanguage.OBJECTIVE_C);
		} else if (checkName.toLowerCase().contains("darwin")) {
			return EnumSet.of(ELanguage.OBJECTIVE_C, ELanguage.CPP);
		} else {
			return EnumSet.of(ELanguage.CPP);
		}

	}

	/**
	 * Loads the re-structured-text description of the given check and its options. The map has the checkName as key,
	 * and each of its options as key.
	 */
	@VisibleForTesting
	static Map<String, String> loadCheckAndOptionDescriptions(String checkName) {
		return loadCheckAndOptionDescriptions(checkName, checkName);
	}

	/**
	 * Loads the re-structured-text description of the given check and its options. The map has the checkName as key,
	 * and each of its options as key.
	 * <p>
	 * If checkNameForLoading points to a redirection, then the target description is loaded, but each description key
	 * is prefixed with the base checkNameForResultMap. This is to ensure that alias checks point to the correct
	 * resource, but a finding name is provided for the original check.
	 */
	private static Map<String, String> loadCheckAndOptionDescriptions(String checkNameForLoading,
			String checkNameForResultMap) {
		Optional<Resource> descriptionFile = Resource.asOptional(ClangTidySynchronizer.class,
				"13_0_1/descriptions/" + checkNameForLoading + ".rst");

		// An absent file yields an empty map, so the caller falls back to its default text.
		if (descriptionFile.isEmpty()) {
			// no warning here; the default description for checks shows it is missing.
			return Collections.emptyMap();
		}

		String description = descriptionFile.get().getContent();
		String optionsPart = "";

		Matcher optionsSectionMatcher = DESCRIPTION_OPTIONS_SECTION_PATTERN.matcher(description);
		// The options part is removed before the heading and alias handling so those patterns only
		// see the check description.
		if (optionsSectionMatcher.find()) {
			// split off the options section, which is parsed separately below
			optionsPart = optionsSectionMatcher.group();
			description = optionsSectionMatcher.replaceFirst("");
		}

		// remove heading of the rst.
		description = DESCRIPTION_REMOVE_HEADING_PATTERN.matcher(description).replaceFirst("");

		// if an alias is matched, then get the correct alias target
		Matcher aliasRedirectionMatcher = DESCRIPTION_MATCH_ALIAS_REDIRECTION_PATTERN.matcher(description);
		// Follows alias chains recursively while keeping the original check name as the key; a
		// cycle of aliases would not terminate.
		if (aliasRedirectionMatcher.find()) {
			return loadCheckAndOptionDescriptions(aliasRedirectionMatcher.group(1).trim(), checkNameForResultMap);
		}

		// remove notes that other checks redirect here as an alias for this check.
		description = DESCRIPTION_REMOVE_REDIRECT_TARGET_PATTERN.matcher(description).replaceAll("");

		// code-blocks don't have to be selected with any language. Reasonable guess is C/C++.
		description = DESCRIPTION_MATCH_CODE_BLOCKS_PATTERN.matcher(description)
				.replaceAll("\n``` cpp\n$1\n```\n");
		description = DESCRIPTION_MATCH_PRE_CPP_BLOCKS_PATTERN.matcher(description)
				.replaceAll("\n``` cpp\n$1\n```\n");
		description = DESCRIPTION_MATCH_PRE_BLOCKS_PATTERN.matcher(description)
				.replaceAll("\n``` line\n$1\n```\n");
		// Converts rst links of the form `text <url>`_ to Markdown [text](url).
		description = DESCRIPTION_MATCH_LINKS_PATTERN.matcher(description).replaceAll("[$1]($2)");

		Map<String, String> result = new HashMap<>();
		result.put(checkNameForResultMap, description.trim());

		Matcher optionsMatcher = DESCRIPTION_SINGLE_OPTION_PATTERN.matcher(optionsPart);
		while (optionsMatcher.find()) {
			// Option keys use the alias source name, e.g. "alias.Opt", so they line up with the
			// alias's own option prefix.
			result.put(checkNameForResultMap + "." + optionsMatcher.group(1), optionsMatcher.group(2).trim());
		}

		return result;
	}

	@Override
	protected String determineQualityIndicator(String groupName) {
		return groupToCategory.getOrDefault(groupName, "Uncategorized Clang-Tidy Checks");
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		List<String> selectedChecks = getActiveFindingGroupNames();
		// With no active checks no trigger is created and the base configuration is skipped too.
		if (selectedChecks.isEmpty()) {
			return;
		}

		TriggerBuilder trigger = new TriggerBuilder(ClangTidySynchronizer.class, ETriggerConcurrency.PARALLEL);
		trigger.addBlockParameters("checks", selectedChecks);
		trigger.addBlockParameter("enabled-checks-for-c-regex", enabledChecksForCRegex);
		// All known options are passed, including defaults for checks that are not selected.
		for (Map.Entry<String, String> entry : checkOptions.entrySet()) {
			trigger.addBlockParameter("check-options",
					AnalysisStepParameter.buildParameterPair(entry.getKey(), entry.getValue()));
		}
		proxy.createTrigger(trigger);
		super.configureProject(proxy);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The global C regex option is only registered when Clang-Tidy is among the chosen tools.
		if (!tools.contains(EAnalysisTool.CLANG_TIDY)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);
		template.registerGlobalOption(getOptionForField("enabledChecksForCRegex"));
	}

}
