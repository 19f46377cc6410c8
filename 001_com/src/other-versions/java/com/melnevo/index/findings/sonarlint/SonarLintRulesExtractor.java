/*
 * Command-line tool that starts a standalone SonarLint engine in a throwaway directory, turns
 * every rule it reports into a Rule, and writes the list as pretty-printed JSON to the output
 * file. An optional semicolon-separated mapping file, matched on rule messages with double quotes
 * removed, overrides each rule's severity and category. It drops rules that are marked off or
 * absent from the mapping, and it prints group-mapping statements to stdout.
 * getDeprecatedRuleKeysMapping uses the same engine setup to map old rule keys to current ones.
 */
package com.melnevo.index.findings.sonarlint;

import com.melnevo.index.configuration.tools.Rule;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.sonar.api.rule.RuleKey;
import org.sonarsource.sonarlint.core.client.api.common.RuleDetails;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;
import org.sonarsource.sonarlint.core.container.standalone.rule.StandaloneRule;

/**
 * Extracts all available SonarLint rules and stores them in a JSON file based on the format used by Melnevo (see
 * {@link Rule}).
 */
public class SonarLintRulesExtractor {

	/**
	 * The first argument is the JSON output file and the optional second one is the rule mapping
	 * file; any further arguments are ignored.
	 */
	public static void main(String... programArguments) throws SolmeRioException {
		if (programArguments.length == 0) {
			// System.exit ends the JVM here, so the code below never runs without an output path.
			exitWithError("Tool expects an output file as parameter.");
		}

		File outputFile = new File(programArguments[0]);

		// optional semicolon-separated file mapping rules to enablement and analysis group
		Optional<File> ruleMappingFile = Optional.empty();
		if (programArguments.length >= 2) {
			ruleMappingFile = Optional.of(new File(programArguments[1]));
		}

		try {
			FileSystemUtils.writeFileUTF8(outputFile, extractRulesJson(ruleMappingFile));
		} catch (IOException e) {
			exitWithError(e.toString());
		}
	}

	private static void exitWithError(String s) {
		System.err.println(s);
		System.exit(1);
	}

	/**
	 * The engine runs only to list rules. The temp directory is deleted in the finally block even
	 * when engine creation or the rule loop fails.
	 */
	public static String extractRulesJson(Optional<File> ruleMappingFile) throws SolmeRioException {
		List<Rule> rules = new ArrayList<>();
		File tempDirectory = null;
		try {
			tempDirectory = Files.createTempDirectory("sonar-lint-rules-extractor").toFile();
			StandaloneSonarLintEngine engine = SonarLintRunner.createEngine(tempDirectory);

			for (RuleDetails sonarLintRule : engine.getAllRuleDetails()) {
				rules.add(createRule(sonarLintRule));
			}
			engine.stop();
		} catch (IOException e) {
			throw new SolmeRioException(e);
		} finally {
			if (tempDirectory != null) {
				FileSystemUtils.deleteRecursively(tempDirectory);
			}
		}

		if (ruleMappingFile.isPresent()) {
			Set<String> rulesToRemove = new HashSet<>();
			Map<String, RuleMapping> ruleMappings = readRuleMappings(ruleMappingFile.get());
			for (Rule rule : rules) {
				// Both sides are normalized the same way, so a message such as Avoid "foo"
				// (java:S1) matches a mapping line written with or without the quotes.
				if (ruleMappings.containsKey(normalizeMessage(rule.message))) {
					RuleMapping ruleMapping = ruleMappings.get(normalizeMessage(rule.message));
					// A mapping line whose enablement column gave null from EnumUtils.valueOf
					// marks the rule as deliberately ignored.
					if (ruleMapping.getEnablement() == null) {
						System.out.println("*** Ignored check: " + rule.message);
						rulesToRemove.add(rule.message);
					} else {
						rule.severity = ruleMapping.getEnablement().name();
						rule.category = ruleMapping.getGroup();
					}
				} else {
					// When a mapping file is given, it must list every rule: unmatched rules are
					// dropped, not kept with their defaults.
					System.err.println("No rule mapping for " + rule.message
							+ ". Will be removed from the mapping and not show up in Melnevo!");
					rulesToRemove.add(rule.message);
				}
			}
			// Removal goes by message text, so any other rule that shares a removed message is
			// dropped too.
			rules.removeIf(rule -> rulesToRemove.contains(rule.message));
		}

		// Sorting by id keeps the JSON output in the same order from run to run, whatever order
		// the engine listed the rules in.
		Collections.sort(rules, Comparator.comparing(rule -> rule.id));

		return JsonUtils.serializeToJSONPrettyPrinted(rules);
	}

	private static String normalizeMessage(String message) {
		return message.replace("\"", "");
	}

	/**
	 * Columns are zero-based: 2 is the rule message, 4 the quality indicator, 5 the analysis group
	 * and 6 the enablement name. If a message appears twice, the later line replaces the earlier
	 * one.
	 */
	private static Map<String, RuleMapping> readRuleMappings(File ruleMappingsFile) throws SolmeRioException {
		Map<String, RuleMapping> ruleMappings = new HashMap<>();
		SetMap<String, String> groupMapping = new SetMap<>();

		try {
			List<String> lines = FileSystemUtils.readLinesUTF8(ruleMappingsFile);
			for (String line : lines) {
				// String.split drops trailing empty fields, so a line with an empty enablement
				// column at the end has fewer than seven parts and is reported as incomplete.
				String[] parts = line.split(";");
				if (parts.length >= 7) {
					String analysisGroup = parts[5];
					String qualityIndicator = parts[4];
					EFindingEnablement enablement = EnumUtils.valueOf(EFindingEnablement.class, parts[6]);
					ruleMappings.put(normalizeMessage(parts[2]), new RuleMapping(enablement, analysisGroup));
					groupMapping.add(qualityIndicator, analysisGroup);
				} else {
					System.err.println("Incomplete rule mapping: " + Arrays.toString(parts));
				}
			}
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}

		// Prints one insertGroupMappings call per quality indicator, listing every distinct
		// analysis group seen for it, ready to paste into code.
		for (String qualityIndicator : groupMapping.getKeys()) {
			Set<String> groups = groupMapping.getCollection(qualityIndicator);
			System.out.println("insertGroupMappings(\"" + qualityIndicator + "\", \"" + StringUtils.concat(groups, "\", \"") + "\");");
		}

		return ruleMappings;
	}

	private static Rule createRule(RuleDetails sonarLintRule) {
		Rule result = new Rule();

		result.id = sonarLintRule.getKey();
		// The key is appended so that names are told apart: name Foo with key java:S100 gives "Foo
		// (java:S100)". Mapping lookups use this full string.
		result.message = sonarLintRule.getName() + " (" + sonarLintRule.getKey() + ")";
		result.description = sonarLintRule.getHtmlDescription();
		result.severity = getEnablement(sonarLintRule).toString();
		result.category = getGroupName(sonarLintRule);
		result.language = getLanguage(sonarLintRule.getLanguageKey()).name();

		return result;
	}

	/**
	 * Extracts a group name out of the {@link RuleDetails}.
	 *
	 * @param rule a {@link RuleDetails}
	 * @return a group name in the form [rule-type]/[language]
	 */
	private static String getGroupName(RuleDetails rule) {
		// For example, type CODE_SMELL and language key java give the parts CODE and SMELL, each
		// passed through toFirstUpper and joined with a space, then "/" and the readable name of
		// JAVA.
		return Arrays.stream(rule.getType().split("_"))
				.map(StringUtils::toFirstUpper)
				.collect(Collectors.joining(" "))
				+ "/" + getLanguage(rule.getLanguageKey()).getReadableName();
	}

	private static ELanguage getLanguage(String languageKey) {
		// Both js and ts keys map to JAVASCRIPT.
		switch (languageKey) {
			case "java":
				return ELanguage.JAVA;
			case "js":
			case "ts":
				return ELanguage.JAVASCRIPT;
			case "php":
				return ELanguage.PHP;
			case "kotlin":
				return ELanguage.KOTLIN;
		}

		// The AssertionError is not caught by the callers, so one rule with an unknown language
		// aborts the whole extraction.
		throw new AssertionError("Unknown language key: " + languageKey);
	}

	/**
	 * Extracts a rule enablement based on the {@link RuleDetails}. Defaults to {@link EFindingEnablement#OFF}.
	 */
	private static EFindingEnablement getEnablement(RuleDetails rule) {
		// CRITICAL and BLOCKER map to RED, MAJOR maps to YELLOW, and every other severity (for
		// example MINOR or INFO) maps to OFF.
		switch (rule.getSeverity()) {
			case "CRITICAL":
			case "BLOCKER":
				return EFindingEnablement.RED;
			case "MAJOR":
				return EFindingEnablement.YELLOW;
			default:
				return EFindingEnablement.OFF;
		}
	}

	private static class RuleMapping {

		private final EFindingEnablement enablement;

		private final String group;

		public RuleMapping(EFindingEnablement enablement, String group) {
			this.enablement = enablement;
			this.group = group;
		}

		/**
		 * @return the enablement
		 */
		public EFindingEnablement getEnablement() {
			return enablement;
		}

		/**
		 * @return the group
		 */
		public String getGroup() {
			return group;
		}

	}

	/**
	 * Returns a map from each deprecated rule key string to the current key of the rule that lists
	 * it; if two rules list the same old key, the one seen last wins.
	 */
	public static Map<String, String> getDeprecatedRuleKeysMapping() throws SolmeRioException {
		Map<String, String> mapping = new HashMap<>();
		File tempDirectory = null;
		try {
			tempDirectory = Files.createTempDirectory("sonar-lint-rules-extractor").toFile();
			StandaloneSonarLintEngine engine = SonarLintRunner.createEngine(tempDirectory);

			for (RuleDetails sonarLintRule : engine.getAllRuleDetails()) {
				// Only StandaloneRule details expose deprecated keys, so other RuleDetails types
				// add nothing.
				if (sonarLintRule instanceof StandaloneRule) {
					for (RuleKey deprecatedKey : ((StandaloneRule) sonarLintRule).getDeprecatedKeys()) {
						mapping.put(deprecatedKey.toString(), sonarLintRule.getKey());
					}
				}
			}
			engine.stop();
		} catch (IOException e) {
			throw new SolmeRioException(e);
		} finally {
			if (tempDirectory != null) {
				FileSystemUtils.deleteRecursively(tempDirectory);
			}
		}
		return mapping;
	}
}
