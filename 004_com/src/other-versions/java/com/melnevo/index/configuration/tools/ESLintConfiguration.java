/*
 * Configures ESLint analysis for a project. The constructor hands the tool, category, description
 * folder and mapping table to NodeJsLinterConfiguration. configureProject turns the active finding
 * groups and an optional settings file into a parallel, expensive trigger for
 * ESLintFindingsSynchronizer. registerQualityIndicators acts only when ESLint is among the
 * selected tools.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.findings.eslint.ESLintFindingsSynchronizer;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Generates ESLint configuration based on the analysis profile.
 */
public class ESLintConfiguration extends NodeJsLinterConfiguration {

	/** The general category for all ESLint findings. */
	public static final String ES_LINT_FINDING_CATEGORY = "ESLint";
	/**
	 * Resource locations passed to the superclass constructor along with the tool and the finding
	 * category.
	 */
	private static final String DESCRIPTIONS_PATH = "eslint/descriptions";
	private static final String ESLINT_MAPPINGS_TSV = "eslint/check-mappings.tsv";

	/** Path to a linting settings file for ESLint. */
	@ConfigExposed(
			 name = "ESLint settings file",
			 description = "Absolute path to a custom ESLint settings file",
			 visibility = EConfigVisibility.EXPERT)
	public String settingsFile;

	/** Constructor */
	public ESLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.ESLINT, ES_LINT_FINDING_CATEGORY, DESCRIPTIONS_PATH, ESLINT_MAPPINGS_TSV);
		// Exposes the @ConfigExposed settingsFile field as an option, which
		// registerQualityIndicators later fetches by its field name.
		autoExpose();
	}

	@Override
	protected String getDescription(String ruleId, String descriptionPath) {
		// we use '-' instead of '/' to achieve the unique finding name
		ruleId = StringUtils.stripPrefix(ruleId, "@").replace("/", "-");
		return super.getDescription(ruleId, descriptionPath);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// With no active groups, nothing is configured: no trigger is created and the superclass
		// step is skipped too.
		List<String> activeFindingGroupNames = getActiveFindingGroupNames();
		if (activeFindingGroupNames.isEmpty()) {
			return;
		}

		TriggerBuilder triggerBuilder = new TriggerBuilder(ESLintFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		triggerBuilder.setCost(ETriggerCost.EXPENSIVE);
		triggerBuilder.addBlockParameters("active-finding-group-names", activeFindingGroupNames);

		// A null or empty path means no custom settings; a path that does not exist aborts
		// configuration before any trigger is created.
		if (!StringUtils.isEmpty(settingsFile)) {
			if (!new File(settingsFile).exists()) {
				throw new ProjectConfigurationException("Specified settings file could not be found: " + settingsFile);
			}
			triggerBuilder.addBlockParameter("settings-file", settingsFile);
		}

		// Node.js must be available before the trigger is registered, so a missing runtime fails
		// configuration with no ESLint trigger left behind.
		checkNodeJsAvailable();
		proxy.createTrigger(triggerBuilder);
		// The superclass configuration runs only after the ESLint trigger has been created.
		super.configureProject(proxy);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Other tool selections register neither the inherited indicators nor the settings-file
		// option.
		if (!tools.contains(EAnalysisTool.ESLINT)) {
			return;
		}
		super.registerQualityIndicators(template, languages, tools);
		template.registerGlobalOption(getOptionForField("settingsFile"));
	}
}
