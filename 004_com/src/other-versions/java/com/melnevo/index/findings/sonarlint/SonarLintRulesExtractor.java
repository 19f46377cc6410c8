/*
 * Regenerates the SonarLint check-mappings TSV by comparing the mappings stored on the classpath
 * with the rules that a SonarLint engine reports. The program keys the stored mappings by
 * SonarLint rule key. It drops keys the engine no longer knows, then replaces mappings whose "Name
 * (key)" check ID has changed, then adds engine rules that have no mapping yet. It writes the
 * result to a path relative to the working directory. It also builds a lookup from deprecated rule
 * keys to current keys.
 */
package com.melnevo.index.findings.sonarlint;

import com.melnevo.index.BundleContext;
import com.melnevo.index.configuration.tools.Rule;
import com.melnevo.index.configuration.tools.SonarLintConfiguration;
import com.melnevo.index.configuration.tools.message.SonarLintMessageManager;

import eu.cqse.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.util.NativeLibUtil;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.sonar.api.rule.RuleKey;
import org.sonarsource.sonarlint.core.client.api.common.RuleDetails;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneRuleDetails;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;
import org.sonarsource.sonarlint.core.container.standalone.rule.StandaloneRule;

public class SonarLintRulesExtractor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Column order of the written file; writeLine must emit its fields in this same order.
	 */
	private static final String TSV_HEADER_ROW = "ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement";

	/**
	 * Relative path, so the program has to be started from the directory that contains the engine
	 * folder for the write to reach the source tree.
	 */
	private static final File SONAR_LINT_CHECK_MAPPINGS = new File(
			"engine/com.melnevo.index/class-resources/com/melnevo/index/configuration/tools/message/sonarlint/check-mappings.tsv");

	public static void main(String... arguments) throws SolmeRioException, IOException {
		NativeLibUtil.initializeMelnevoVersion(BundleContext.getMelnevoVersion());

		try {
			StandaloneSonarLintEngine engine = SonarLintRunner.createEngine();
			Map<String, CheckMapping> existingRules = getExistingSonarLintRulesBySonarID();

			// Removal runs before rename detection so that the rename pass only queries keys the
			// engine still resolves.
			Map<String, CheckMapping> deletedRules = determineRemovedRules(engine, existingRules);
			existingRules.keySet().removeAll(deletedRules.keySet());

			Map<String, CheckMapping> renamedRules = determineRenamedRules(engine, existingRules);
			// Same keys, so each putAll replaces the old mapping in place, and the TreeMap keeps
			// the rows sorted by rule key.
			existingRules.putAll(renamedRules);

			Map<String, CheckMapping> missingCheckMappings = determineUncategorizedSonarLintRules();
			existingRules.putAll(missingCheckMappings);

			List<String> checkMappings = new ArrayList<>();
			checkMappings.add(TSV_HEADER_ROW);
			checkMappings
					.addAll(existingRules.values().stream().map(SonarLintRulesExtractor::writeLine).toList());

			FileSystemUtils.writeLines(SONAR_LINT_CHECK_MAPPINGS, checkMappings);
			LOGGER.info("New TSV file has been written to " + SONAR_LINT_CHECK_MAPPINGS);
		} catch (IOException e) {
			exitWithError(e.toString());
		}
	}

	/**
	 * The readable-name column is written empty (two tabs). A null default enablement, as on every
	 * newly added mapping, is written as "IGNORED".
	 */
	private static String writeLine(CheckMapping mapping) {
		String defaultEnablement = "IGNORED";
		if (mapping.defaultEnablement != null) {
			defaultEnablement = String.valueOf(mapping.defaultEnablement);
		}
		return mapping.checkId + "\t\t" + mapping.category + "\t" + mapping.group + "\t" + defaultEnablement;
	}

	/**
	 * Re-keys the stored mappings by the rule key found between the last "(" and the last ")" of
	 * each check ID. For example, "Unused import (java:S1128)" becomes "java:S1128". Every stored
	 * check ID must end in such a bracketed key, because substring fails when either bracket is
	 * missing.
	 */
	private static Map<String, CheckMapping> getExistingSonarLintRulesBySonarID() {
		Resource mappingsFile = Resource.of(SonarLintConfiguration.class, "message/sonarlint/check-mappings.tsv");
		Map<String, CheckMapping> existingRules = CheckMapping.readMappingsFromTsv(mappingsFile);
		Map<String, CheckMapping> existingRulesByID = new TreeMap<>();

		for (String checkID : existingRules.keySet()) {
			int openingBracket = checkID.lastIndexOf("(");
			int closingBracket = checkID.lastIndexOf(")");
			String sonarID = checkID.substring(openingBracket + 1, closingBracket);
			existingRulesByID.put(sonarID, existingRules.get(checkID));
		}
		return existingRulesByID;
	}

	private static void exitWithError(String message) {
		System.err.println(message);
		System.exit(1);
	}

	/** Returns the available SonarLint rules that have no check mapping yet. */
	public static Map<String, CheckMapping> determineUncategorizedSonarLintRules() throws SolmeRioException {
		List<Rule> availableRules = getAvailableSonarLintRules();
		Map<String, CheckMapping> uncategorizedRules = new TreeMap<>();

		for (Rule rule : availableRules) {
			// Each rule is looked up by its raw key, such as "java:S1128", and is kept only when
			// the message manager has no mapping for it.
			CheckMapping mapping = SonarLintMessageManager.getInstance().getCheckMappingBySonarRuleKey(rule.id);
			if (mapping == null) {
				// The generated "Name (key)" text fills both the check ID and the readable name,
				// and the default enablement is left null.
				CheckMapping newMapping = new CheckMapping(rule.message, rule.message, "TODO", "TODO", null);
				uncategorizedRules.put(rule.id, newMapping);
			}
		}
		return uncategorizedRules;
	}

	/** Returns the existing SonarLint rules that are no longer known to the engine. */
	private static Map<String, CheckMapping> determineRemovedRules(StandaloneSonarLintEngine engine,
			Map<String, CheckMapping> existingRules)
			throws IOException {
		Map<String, CheckMapping> removedRules = new TreeMap<>();
		for (String sonarID : existingRules.keySet()) {
			// An empty result is the only signal for removal. The mapping is only reported and
			// returned here, and main removes it from the map.
			Optional<StandaloneRuleDetails> ruleDetails = engine.getRuleDetails(sonarID);
			if (ruleDetails.isEmpty()) {
				removedRules.put(sonarID, existingRules.get(sonarID));
				LOGGER.warn("Rule " + sonarID +
						" is no longer supported by sonarlint. Please verify this manually and write a migration.");
			}
		}
		return removedRules;
	}

	/** Returns the existing SonarLint rules whose check ID differs from the one reported by the engine. */
	private static Map<String, CheckMapping> determineRenamedRules(StandaloneSonarLintEngine engine,
			Map<String, CheckMapping> existingRules) throws IOException {
		Map<String, CheckMapping> renamedRules = new TreeMap<>();
		for (String sonarID : existingRules.keySet()) {
			Optional<StandaloneRuleDetails> ruleDetails = engine.getRuleDetails(sonarID);
			if (ruleDetails.isPresent()) {
				// Builds the ID in the same "Name (key)" form that createRule uses, so a changed
				// rule name in the engine counts as a rename.
				String id = ruleDetails.get().getName() + " (" + ruleDetails.get().getKey() + ")";
				if (!existingRules.get(sonarID).checkId.equals(id)) {
					// Keeps the old category, group and default enablement, and only the check ID
					// and readable name change.
					CheckMapping foo = new CheckMapping(id, id,
							existingRules.get(sonarID).category, existingRules.get(sonarID).group,
							existingRules.get(sonarID).defaultEnablement);
					renamedRules.put(sonarID, foo);
					String logMessage =
							"Rule " + sonarID + " has been renamed from. Please verify this manually and write a migration.\n" +
									"Old ID: " + existingRules.get(sonarID).checkId + "\n" +
									"New ID: " + id;
					LOGGER.warn(logMessage);
				}
			}
		}
		return renamedRules;
	}

	private static @NonNull List<Rule> getAvailableSonarLintRules() throws SolmeRioException {
		List<Rule> rules = new ArrayList<>();
		try {
			StandaloneSonarLintEngine engine = SonarLintRunner.createEngine();

			for (RuleDetails sonarLintRule : engine.getAllRuleDetails()) {
				rules.add(createRule(sonarLintRule));
			}
			// The engine is handed back only on success; an IOException skips returnEngine and is
			// wrapped in SolmeRioException.
			SonarLintRunner.returnEngine(engine);
			return rules;
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	private static Rule createRule(RuleDetails sonarLintRule) {
		Rule result = new Rule();
		result.id = sonarLintRule.getKey();
		result.message = sonarLintRule.getName() + " (" + sonarLintRule.getKey() + ")";
		return result;
	}

	/**
	 * Maps each deprecated rule key to the current key of the rule that declares it. Only rules
	 * the engine exposes as StandaloneRule contribute, and if two rules list the same deprecated
	 * key, the one iterated later wins.
	 */
	public static Map<String, String> getDeprecatedRuleKeysMapping() throws SolmeRioException {
		Map<String, String> mapping = new HashMap<>();
		try {
			StandaloneSonarLintEngine engine = SonarLintRunner.createEngine();

			for (RuleDetails sonarLintRule : engine.getAllRuleDetails()) {
				if (sonarLintRule instanceof StandaloneRule) {
					addDeprecatedRules(mapping, (StandaloneRule) sonarLintRule);
				}
			}
			SonarLintRunner.returnEngine(engine);
			return mapping;
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	private static void addDeprecatedRules(Map<String, String> mapping, StandaloneRule sonarLintRule) {
		// Stores RuleKey.toString() so that callers can look up keys in their plain string form.
		for (RuleKey deprecatedKey : sonarLintRule.getDeprecatedKeys()) {
			mapping.put(deprecatedKey.toString(), sonarLintRule.getKey());
		}
	}
}
