/*
 * Configures ESLint as a Node.js-based linter. Rule descriptions are read from a resource folder
 * after rule ids are mapped to file-friendly names. configureProject always creates a parallel,
 * expensive ESLintFindingsSynchronizer trigger with an optional settings file. When ESLint is
 * selected, the settings file path is offered as a global option.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.findings.eslint.ESLintFindingsSynchronizer;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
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

/** {@link ESLintFindingsSynchronizer} */
public class ESLintConfiguration extends NodeJsLinterConfiguration {

	/** Name of the findings category */
	public static final String ES_LINT_FINDING_CATEGORY = "ESLint";

	private static final String DESCRIPTIONS_PATH = "eslint/descriptions";
	private static final String ESLINT_MAPPINGS_TSV = "eslint/check-mappings.tsv";

	/** Absolute path to a custom eslint settings file. */
	@ConfigExposed(name = "ESLint settings file", description = "Absolute path to a custom ESLint settings file", visibility = EConfigVisibility.EXPERT)
	public String settingsFile;

	/**
	 * Constructor.
	 */
	public ESLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.ESLINT, ES_LINT_FINDING_CATEGORY,
				DESCRIPTIONS_PATH, ESLINT_MAPPINGS_TSV);
		autoExpose();
	}

	@Override
	protected String getDescription(String ruleId, String descriptionPath) {
		// ruleIds in the descriptionPath have a file-friendly format: @foo/bar-baz => foo-bar-baz
		ruleId = StringUtils.stripPrefix(ruleId, "@").replace("/", "-");
		// For example, "react/no-danger" has no leading @, so only the slash changes and the
		// description is looked up as "react-no-danger". Every slash is replaced, not just the
		// first.
		return super.getDescription(ruleId, descriptionPath);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(ESLintFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		triggerBuilder.setCost(ETriggerCost.EXPENSIVE);

		// Only a non-empty path is checked and passed on. It must exist on disk, otherwise
		// configuration fails before the trigger is created.
		if (!StringUtils.isEmpty(settingsFile)) {
			if (!new File(settingsFile).exists()) {
				throw new ProjectConfigurationException(
						"Specified settings file could not be found: " + settingsFile);
			}

			triggerBuilder.addBlockParameter("settings-file",
					settingsFile);
		}

		// Node.js is checked after the parameters are set and before createTrigger, so a missing
		// runtime throws ProjectConfigurationException and no trigger is added.
		checkNodeJsAvailable();
		proxy.createTrigger(triggerBuilder);
		super.configureProject(proxy);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) {
		if (!tools.contains(EAnalysisTool.ESLINT)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);
		template.registerGlobalOption(getOptionForField("settingsFile"));
	}
}
