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
 * Configuration for clang-tidy
 * <p>
 * The configured checks are mapped to the analysis tool ids like this:
 * {@link #FINDING_CATEGORY} + ":" + check name.
 */
public class ClangTidyConfiguration extends ToolConfigurationBase {

	private static final Pattern DESCRIPTION_REMOVE_HEADING_PATTERN = Pattern.compile("(?s)^.*?====+");
	private static final Pattern DESCRIPTION_REMOVE_REDIRECT_TARGET_PATTERN = Pattern
			.compile("`[^`]*`\\s+redirects\\s+here\\s+as\\s+an\\s+alias\\s+for\\s+this\\s+check.\\s*");
	// The options section starts with `Options` or `.. option::` and extends to
	// the end of the description.
	private static final Pattern DESCRIPTION_OPTIONS_SECTION_PATTERN = Pattern
			.compile("(?s)\n(Options?\\s*|.. option::.*?)\n.*$");
	// A code block ends before the next line that starts with a non-whitespace
	// character or at the end of the description.
	private static final Pattern DESCRIPTION_MATCH_CODE_BLOCKS_PATTERN = Pattern
			.compile("(?s)\n\\.\\. code-block::.*?\n+(.*?)\r?\n(?=(\\r?\\n\\S|$))");
	private static final Pattern DESCRIPTION_MATCH_PRE_BLOCKS_PATTERN = Pattern
			.compile("(?s)\n\\.\\. code::\n+(.*?)\r?\n(?=(\\r?\\n\\S|$))");
	private static final Pattern DESCRIPTION_MATCH_PRE_CPP_BLOCKS_PATTERN = Pattern
			.compile("(?s)\n\\.\\. code:: c\\+{0,2}\n+(.*?)\r?\n(?=(\\r?\\n\\S|$))");
	private static final Pattern DESCRIPTION_MATCH_ALIAS_REDIRECTION_PATTERN = Pattern.compile(
			"^\\s*(?:The\\s+\\S+\\s+check\\s+is\\s+an\\s+alias,\\s*please\\s+see\\s+|This\\s+check\\s+is\\s+an\\s+alias\\s+for\\s+)"
					+ "`([^ `]+)");

	private static final Pattern DESCRIPTION_MATCH_LINKS_PATTERN = Pattern.compile("(?s)`([^`<]+)\\s*<([^<>`]*?)>`_");

	private static final Pattern DESCRIPTION_SINGLE_OPTION_PATTERN = Pattern
			.compile("(?s).. option::\\s*(\\S+)\\s*\n(.*?)(?=.. option|$)");

	public static final String FINDING_CATEGORY = "clang-tidy";

	private static final String CLANG_TIDY_MAPPINGS_TSV = "10_0_0/clang-tidy-mappings.tsv";

	private static final String OPTIONS_FILE = "10_0_0/options.txt";
	private static final String CHECKS_FILE = "10_0_0/checks.txt";

	/**
	 * Field initializer runs before the constructor body, so option lookups in the constructor
	 * already see the loaded defaults. Configured values later overwrite entries in this same map
	 * through the option behaviour.
	 */
	private final TreeMap<String, String> checkOptions = loadCheckOptionsFromClangTidy();

	/**
	 * Loads the available check options and their default values from
	 * {@link #OPTIONS_FILE}.
	 */
	private static TreeMap<String, String> loadCheckOptionsFromClangTidy() {
		TreeMap<String, String> optionsAndDefaultValues = new TreeMap<>();
		String listFileContents = Resource.of(ClangTidySynchronizer.class, OPTIONS_FILE).getContent();
		String optionName = null;
		// Expects a "- key:" line before its "value:" line; a value seen before any key is
		// dropped. A repeated key keeps the last value.
		for (String line : StringUtils.splitLines(listFileContents)) {
			line = line.trim();
			if (line.startsWith("- key:")) {
				optionName = line.substring("- key:".length()).trim();
			} else if (line.startsWith("value:")) {
				// Surrounding single quotes are stripped, so a quoted value like 'true' is stored
				// as true.
				String defaultValue = StringUtils.removeSingleQuotes(line.substring("value:".length()).trim());
				if (optionName != null) {
					optionsAndDefaultValues.put(optionName, defaultValue);
				}
			}
		}
		return optionsAndDefaultValues;
	}

	public static final String DEFAULT_ENABLED_CHECKS_FOR_C_REGEX = ".*";
	/**
	 * Regex to filter checks for being executed on C (but not C++, for which
	 * <i>all</i> checks are applied).
	 */
	@ConfigExposed(name = "Clang-Tidy: Enabled Checks for C", description = "Regex filter for clang-tidy check names that can be run on C code (all checks are executed for C++ code). Checks are executed if the corresponding rule is selected in the analysis profile.", visibility = EConfigVisibility.EXPERT)
	public String enabledChecksForCRegex = DEFAULT_ENABLED_CHECKS_FOR_C_REGEX;

	/** Maps finding groups to their quality indicator categories. */
	private final Map<String, String> groupToCategory = new HashMap<>();

	/**
	 * Create and <b>solidify</b> the configuration. Before this object can be used
	 * the fields should be set, and finally
	 * {@link #registerQualityIndicators(ConfigurationTemplate, Set, Set)} called.
	 */
	public ClangTidyConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.CLANG_TIDY, FINDING_CATEGORY);

		try {
			List<String> checkIds = loadAvailableCheckIds();
			Map<String, CheckMapping> configuredChecks = loadCheckMappings();
			initializeGroupToCategoryMap(configuredChecks);

			// Checks listed in the checks file but absent from the mappings file are logged and
			// skipped instead of failing configuration.
			for (String checkId : checkIds) {
				CheckMapping checkMapping = configuredChecks.get(checkId);
				if (checkMapping == null) {
					logMissingCheckMapping(checkId);
					continue;
				}
				EFindingEnablement enablement = checkMapping.defaultEnablement;
				// A mapping without a default enablement means the check is deliberately left out.
				if (enablement == null) {
					// Checks without a default enablement will be ignored.
					continue;
				}
				String readableCheckName = checkMapping.readableCheckName;
				Map<String, String> descriptions = loadCheckAndOptionDescriptions(checkId);
				FindingDescriptor finding = new FindingDescriptor(readableCheckName, tool,
						determineCheckLanguages(checkId), enablement, descriptions.getOrDefault(checkId,
								"No description provided for check " + checkId + " by the Clang-Tidy analyzer project."));
				String group = getGroup(checkMapping.group);
				registerFinding(finding, group, checkId);

				// The trailing dot keeps "foo" from claiming the options of a check named
				// "foo-bar".
				String optionPrefix = checkId + ".";
				for (String optionId : filterOptionNamesStartingWith(optionPrefix, checkOptions)) {
					ConfigOptionDescriptorBase option = addCheckOption(optionId, optionPrefix, readableCheckName,
							descriptions);
					registerOption(option, group);
				}
			}
		} catch (IOException e) {
			throw new ProjectConfigurationException(e);
		}
		autoExpose();
	}

	private void logMissingCheckMapping(String checkId) {
		LogManager.getLogger()
				.error("Ignoring Clang-Tidy check " + checkId + " due to missing mapping in " + CLANG_TIDY_MAPPINGS_TSV
						+ ". Mappings file should be updated. Please inform q-model guild.");
	}

	/**
	 * Returns the keys of {@code checkOptions} that start with
	 * {@code optionPrefix}.
	 */
	private static List<String> filterOptionNamesStartingWith(String optionPrefix, TreeMap<String, String> checkOptions) {
		List<String> optionNames = new ArrayList<>();
		// Walks the sorted key set upward from the prefix; since all keys sharing a prefix are
		// contiguous in a TreeMap, the loop stops at the first key without it. With prefix "a."
		// the keys "a.x" and "a.y" are returned, "b.z" ends the loop.
		for (String key = checkOptions.higherKey(optionPrefix); //
				key != null && key.startsWith(optionPrefix); //
				key = checkOptions.higherKey(key)) {
			optionNames.add(key);
		}
		return optionNames;
	}

	/** Builds the {@link #groupToCategory} map. */
	private void initializeGroupToCategoryMap(Map<String, CheckMapping> configuredChecks) {
		for (CheckMapping checkMapping : configuredChecks.values()) {
			String group = checkMapping.group;
			String category = checkMapping.category;
			// Validates that a group maps to only one category before it is stored; the put after
			// it would otherwise silently replace a conflicting category.
			CheckMapping.validateGroupToCategoryMapping(group, category, groupToCategory);
			groupToCategory.put(group, category);
		}
	}

	/**
	 * Returns a map from Clang-Tidy check names to their check mappings, read
	 * from {@link #CLANG_TIDY_MAPPINGS_TSV}.
	 */
	@VisibleForTesting
	public static Map<String, CheckMapping> loadCheckMappings() {
		Resource mappingsFile = Resource.of(ClangTidySynchronizer.class, CLANG_TIDY_MAPPINGS_TSV);
		return CheckMapping.readMappingsFromTsv(mappingsFile);
	}

	/** Loads the clang-tidy check ids from {@link #CHECKS_FILE}. */
	private static List<String> loadAvailableCheckIds() {
		ArrayList<String> checkNames = new ArrayList<>();
		String listFileContents = Resource.of(ClangTidySynchronizer.class, CHECKS_FILE).getContent();
		for (String line : StringUtils.splitLines(listFileContents)) {
			line = line.trim();
			// Lines starting with "//" are comments and blank lines are skipped.
			if (!line.startsWith("//") && !line.isEmpty()) {
				checkNames.add(line);
			}
		}
		return checkNames;
	}

	/**
	 * Adds an {@link ConfigOptionDescriptorBase} for the given {@code optionName}.
	 */
	private ConfigOptionDescriptorBase addCheckOption(String optionName, String optionPrefix, String prettyCheckName,
			Map<String, String> descriptions) {
		// For "misc-foo.MaxSize" with prefix "misc-foo." the simple name is "MaxSize", which the
		// compound breaker turns into a spaced display name.
		String simpleName = optionName.substring(optionPrefix.length());
		String prettyName = StringUtils.concat(CompoundBreaker.breakCompound(simpleName, false),
				" ");
		String description = descriptions.getOrDefault(optionName, "");
		ConfigOptionDescriptorBase option = new StringOptionDescriptor(prettyCheckName + ": " + prettyName, description,
				false, new IConfigOptionDescriptorBehaviour() {

					@Override
					public void storeValue(Object value) {
						// Storing writes straight into the shared options map, so the value set
						// here is the one sent as a check option by configureProject.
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
	 * Determines the languages a check applies to, based on its name.
	 */
	public static EnumSet<ELanguage> determineCheckLanguages(String checkName) {
		// Matching is case-insensitive and checked in this order, so a name containing both "objc"
		// and "darwin" is treated as Objective-C only.
		if (checkName.toLowerCase().contains("objc")) {
			// These are checks looking to detect errors in Objective-C code
			return EnumSet.of(ELanguage.OBJECTIVE_C);
		} else if (checkName.toLowerCase().contains("darwin")) {
			// Checks in this group are specific to Darwin systems (Mac and iOS)
			return EnumSet.of(ELanguage.OBJECTIVE_C, ELanguage.CPP);
		} else {
			return EnumSet.of(ELanguage.CPP);
		}
	}

	/**
	 * Loads the check description and option descriptions from the bundled
	 * documentation resources. The key of the map is the check name for the check
	 * description and {@code <checkname>.<optionname>} for each option.
	 */
	@VisibleForTesting
	static Map<String, String> loadCheckAndOptionDescriptions(String checkName) throws IOException {
		return loadCheckAndOptionDescriptions(checkName, checkName);
	}

	/**
	 * Loads the check description and option descriptions from the bundled
	 * documentation resources. The key of the map is the check name for the check
	 * description and {@code <checkname>.<optionname>} for each option.
	 *
	 * @param checkNameForLoading
	 *            the name of the check that will be actually loaded. Can differ
	 *            from checkName, if the checkName in the CheckMapping is an alias
	 *            for another check.
	 * @param checkNameForResultMap
	 *            the name of the check used to map the check checkNameForLoading to.
	 */
	private static Map<String, String> loadCheckAndOptionDescriptions(String checkNameForLoading,
			String checkNameForResultMap) {
		Optional<Resource> descriptionFile = Resource.asOptional(ClangTidySynchronizer.class,
				"10_0_0/descriptions/" + checkNameForLoading + ".rst");
		// A check without a bundled description file yields an empty map, so the caller uses its
		// default text and options get empty descriptions.
		if (descriptionFile.isEmpty()) {
			return Collections.emptyMap();
		}

		String description = descriptionFile.get().getContent();
		String optionsPart = "";

		// The options section is cut off first, because it runs to the end of the text and would
		// otherwise be rewritten by the code block and link patterns below.
		Matcher optionsSectionMatcher = DESCRIPTION_OPTIONS_SECTION_PATTERN.matcher(description);
		if (optionsSectionMatcher.find()) {
			optionsPart = optionsSectionMatcher.group();
			description = optionsSectionMatcher.replaceFirst("");
		}

		// Removes everything up to the first underline of "=" signs, i.e. the title and its rule.
		description = DESCRIPTION_REMOVE_HEADING_PATTERN.matcher(description).replaceFirst("");
		Matcher aliasRedirectionMatcher = DESCRIPTION_MATCH_ALIAS_REDIRECTION_PATTERN.matcher(description);
		// An alias is followed by loading the target check's file while keeping the original name
		// as map key. The recursion has no depth limit, so two files naming each other as aliases
		// would not terminate.
		if (aliasRedirectionMatcher.find()) {
			return loadCheckAndOptionDescriptions(aliasRedirectionMatcher.group(1).trim(), checkNameForResultMap);
		}
		description = DESCRIPTION_REMOVE_REDIRECT_TARGET_PATTERN.matcher(description).replaceAll("");
		// Typed C/C++ code blocks come before plain "code::" blocks, so plain blocks are marked as
		// "line" only when no language applies.
		description = DESCRIPTION_MATCH_CODE_BLOCKS_PATTERN.matcher(description).replaceAll("\n``` cpp\n$1\n```\n");
		description = DESCRIPTION_MATCH_PRE_CPP_BLOCKS_PATTERN.matcher(description).replaceAll("\n``` cpp\n$1\n```\n");
		description = DESCRIPTION_MATCH_PRE_BLOCKS_PATTERN.matcher(description).replaceAll("\n``` line\n$1\n```\n");
		// Turns reStructuredText links of the form `text <url>`_ into Markdown [text](url).
		description = DESCRIPTION_MATCH_LINKS_PATTERN.matcher(description).replaceAll("[$1]($2)");

		Map<String, String> result = new HashMap<>();
		result.put(checkNameForResultMap, description.trim());

		Matcher optionsMatcher = DESCRIPTION_SINGLE_OPTION_PATTERN.matcher(optionsPart);
		while (optionsMatcher.find()) {
			// Option keys use the result-map check name, so after an alias redirect they match the
			// option ids of the requesting check.
			result.put(checkNameForResultMap + "." + optionsMatcher.group(1), optionsMatcher.group(2).trim());
		}
		return result;
	}

	@Override
	protected String determineQualityIndicator(String groupName) {
		// Groups without a mapped category fall into a shared fallback indicator instead of
		// failing.
		return groupToCategory.getOrDefault(groupName, "Uncategorized Clang-Tidy Checks");
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		List<String> selectedChecks = getActiveFindingGroupNames();
		if (selectedChecks.isEmpty()) {
			return;
		}

		TriggerBuilder trigger = new TriggerBuilder(ClangTidySynchronizer.class, ETriggerConcurrency.PARALLEL);
		trigger.addBlockParameters("checks", selectedChecks);
		trigger.addBlockParameter("enabled-checks-for-c-regex", enabledChecksForCRegex);
		// Every known option is sent, including ones for unselected checks and unchanged defaults.
		for (String key : checkOptions.keySet()) {
			trigger.addBlockParameter("check-options", AnalysisStepParameter.buildParameterPair(key,
					checkOptions.get(key)));
		}
		proxy.createTrigger(trigger);

		super.configureProject(proxy);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		if (!tools.contains(EAnalysisTool.CLANG_TIDY)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);
		// Registered only when clang-tidy is among the selected tools; the string must match the
		// field name.
		template.registerGlobalOption(getOptionForField("enabledChecksForCRegex"));
	}
}
