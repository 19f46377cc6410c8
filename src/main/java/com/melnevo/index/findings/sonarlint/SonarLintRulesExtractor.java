/*
 * Starts a standalone SonarLint engine in a throwaway temp directory and reads every rule it
 * knows. main uses this to append rows to the SonarLint check-mappings TSV for rules that
 * SonarLintMessageManager cannot map. getDeprecatedRuleKeysMapping uses it to build a lookup from
 * deprecated keys to current keys. Each engine-using method creates its own temp directory and
 * engine, stops the engine, and deletes the directory in a finally block. IOExceptions during
 * engine setup surface as SolmeRioException, while IO failures on the TSV in main print the error
 * and exit with status 1.
 */
package com.melnevo.index.findings.sonarlint;

import com.melnevo.index.configuration.tools.Rule;
import com.melnevo.index.configuration.tools.message.SonarLintMessageManager;

import eu.cqse.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.sonar.api.rule.RuleKey;
import org.sonarsource.sonarlint.core.client.api.common.RuleDetails;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;
import org.sonarsource.sonarlint.core.container.standalone.rule.StandaloneRule;

/**
 * Extracts SonarLint rules from the current SonarLint engine and appends the
 * ones that are not in {@link SonarLintMessageManager} as uncategorized
 * ({@code IGNORED}) entries to the check mappings.
 */
public class SonarLintRulesExtractor {

	/**
	 * Resolved against the working directory, so main must run from the module root.
	 */
	private static final File SONAR_LINT_CHECK_MAPPINGS = new File(
			"src/main/resources/com/melnevo/index/"
					+ "configuration/tools/message/sonarlint/check-mappings.tsv");

	public static void main(String... arguments) throws SolmeRioException {
		try {
			List<String> missingCheckMappings = determineUncategorizedSonarLintRules();
			List<String> checkMappings = FileSystemUtils.readLinesUTF8(SONAR_LINT_CHECK_MAPPINGS);
			checkMappings.addAll(CollectionUtils.map(missingCheckMappings, message -> message + "\t\t" + "TODO\t"
					+ "TODO\t" + "IGNORED"));
			FileSystemUtils.writeLines(SONAR_LINT_CHECK_MAPPINGS, checkMappings);
		} catch (IOException e) {
			exitWithError(e.toString());
		}
	}

	private static void exitWithError(String message) {
		System.err.println(message);
		// Terminates the JVM with status 1 so a calling script sees the failure.
		System.exit(1);
	}

	/**
	 * Extracts the uncategorized {@link Rule}s from the available rules in the
	 * SonarLint engine.
	 */
	public static List<String> determineUncategorizedSonarLintRules() throws SolmeRioException {

		List<Rule> rules = getAvailableSonarLintRules();
		List<String> uncategorizedRules = new ArrayList<>();
		for (Rule rule : rules) {
			// The lookup uses the engine's rule key; a null mapping marks the rule as
			// uncategorized, and its display message, not its key, is collected.
			CheckMapping mapping = SonarLintMessageManager.getInstance().getCheckMappingBySonarRuleKey(rule.id);
			if (mapping == null) {
				uncategorizedRules.add(rule.message);
			}
		}
		return uncategorizedRules;
	}

	/**
	 * Extracts all available {@link Rule}s from the SonarLint engine.
	 */
	private static @NonNull List<Rule> getAvailableSonarLintRules() throws SolmeRioException {
		List<Rule> rules = new ArrayList<>();
		File tempDirectory = null;
		try {
			// A fresh temp directory per call serves as the engine's working location and is
			// removed in the finally block even when reading the rules fails.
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
		return rules;
	}

	private static Rule createRule(RuleDetails sonarLintRule) {
		Rule result = new Rule();
		result.id = sonarLintRule.getKey();
		// Example: a rule with key "lang:R1" and name "Some rule" gets the message "Some rule
		// (lang:R1)".
		result.message = sonarLintRule.getName() + " (" + sonarLintRule.getKey() + ")";
		return result;
	}

	/**
	 * Returns a mapping from deprecated SonarLint rule keys to their current
	 * (non-deprecated) rule key.
	 */
	public static Map<String, String> getDeprecatedRuleKeysMapping() throws SolmeRioException {
		Map<String, String> mapping = new HashMap<>();
		File tempDirectory = null;
		try {
			tempDirectory = Files.createTempDirectory("sonar-lint-rules-extractor").toFile();
			StandaloneSonarLintEngine engine = SonarLintRunner.createEngine(tempDirectory);
			for (RuleDetails sonarLintRule : engine.getAllRuleDetails()) {
				// Only StandaloneRule exposes deprecated keys; other RuleDetails contribute
				// nothing to the mapping.
				if (sonarLintRule instanceof StandaloneRule) {
					for (RuleKey deprecatedKey : ((StandaloneRule) sonarLintRule).getDeprecatedKeys()) {
						// If two rules list the same deprecated key, the rule returned later by
						// the engine wins, because put overwrites the earlier entry.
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
