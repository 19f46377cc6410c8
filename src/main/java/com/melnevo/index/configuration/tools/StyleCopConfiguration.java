/*
 * Configures StyleCop. Every call to configureProject creates a parallel trigger for
 * StyleCopFindingsSynchronizer, adds the custom settings file only if one is set, and then runs
 * the base configuration. Descriptions are looked up by finding name in the StyleCopRuleManager
 * singleton rather than read from a descriptions path, since the constructor passes null for it.
 * The settings-file option is registered globally whatever languages and tools are active.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.findings.StyleCopFindingsSynchronizer;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.stylecop.StyleCopRuleManager;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.string.StringUtils;

/** {@link ToolConfigurationBase} for StyleCop. */
public class StyleCopConfiguration extends ToolConfigurationBase {

	/** Finding category */
	public static final String FINDING_CATEGORY = "stylecop";

	/**
	 * Optional: when null or empty, no settings-file parameter reaches the trigger.
	 */
	@ConfigExposed(name = "StyleCop settings file", description =
			"Absolute path to a custom style cop settings file", visibility = EConfigVisibility.EXPERT)
	public String settingsFile;

	public StyleCopConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.STYLECOP, FINDING_CATEGORY, null, "stylecop/check-mappings.tsv", "");
		autoExpose();
	}

	@Override
	protected String getDescription(String findingName, String category) {
		try {
			// A SolmeRioException from the rule manager becomes an AssertionError, so a failed
			// lookup stops configuration rather than leaving an empty description.
			return StyleCopRuleManager.getInstance().getDescription(findingName);
		} catch (SolmeRioException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// No finding-group condition applies here, unlike SonarLint, so the trigger is created
		// even if no rules are active.
		TriggerBuilder triggerBuilder = new TriggerBuilder(
				StyleCopFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL
		);

		if (!StringUtils.isEmpty(settingsFile)) {
			triggerBuilder.addBlockParameter("settings-file", settingsFile);
		}

		// The trigger is created before the base configuration runs.
		proxy.createTrigger(triggerBuilder);

		super.configureProject(proxy);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		super.registerQualityIndicators(template, languages, tools);
		// Registered regardless of the languages and tools sets.
		template.registerGlobalOption(getOptionForField("settingsFile"));
	}
}
