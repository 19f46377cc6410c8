/*
 * Configures the RAËX analysis around an executable path that the user supplies as an exposed
 * option, which is also registered as a global option on the template. At project setup the path
 * becomes the block parameter raex-executable of a parallel trigger for the legacy synchronizer,
 * but only after the executable has been probed. Rule descriptions come from the
 * LegacyRaexMessageManager singleton rather than from a descriptions path, so null is passed for
 * that path.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.LegacyRaexMessageManager;
import com.melnevo.index.findings.raex.LegacyRaexFindingsSynchronizer;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * {@link IToolConfiguration} for RA\u00cbX.
 */
public class LegacyRaexConfiguration extends ToolConfigurationBase {

	/**
	 * The name of the RAEX executable that is used to compare the user-provided
	 * one
	 */
	public static final String RAEX_EXECUTABLE_NAME = "raex.exe";

	/** Absolute path to the RA\u00cbX {@value #RAEX_EXECUTABLE_NAME}. */
	@ConfigExposed(name = "RA\u00cbX executable path", description = "Absolute path to the RA\u00cbX (Roslyn Analyzer Executor) executable.")
	public String raexExePath;

	/** Constructor. */
	public LegacyRaexConfiguration() throws ProjectConfigurationException {
		// Reuses the category name of RaexConfigurationBase, and the mappings come from
		// raex/check-mappings.tsv.
		super(EAnalysisTool.RAEX, RaexConfigurationBase.CATEGORY_NAME, null, "raex/check-mappings.tsv", "");
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(LegacyRaexFindingsSynchronizer.class, ETriggerConcurrency.PARALLEL);

		// The parameter is set before the probe; if the probe throws, the builder is dropped and
		// no trigger is created.
		triggerBuilder.addBlockParameter("raex-executable", raexExePath);

		// The probe passes only when all three conditions hold, e.g. an exit code of 0 or stderr
		// without raex counts as unavailable.
		AnalysisToolsConfigurationUtils.checkProgramAvailability(RAEX_EXECUTABLE_NAME, raexExePath,
				result -> result.isNormalTermination() && result.getReturnCode() == 1
						&& result.getStderr().contains("raex"),
				// <tt>RAEX.exe</tt> returns 1 because of wrong usage
				false, true);

		proxy.createTrigger(triggerBuilder);
		super.configureProject(proxy);
	}

	@Override
	protected String getDescription(String ruleId, String descriptionPath) {
		try {
			// The first call builds the singleton from its rules file; a checked exception there
			// becomes an AssertionError, because this override declares no checked exceptions.
			return LegacyRaexMessageManager.getInstance().getDescription(ruleId);
		} catch (ProjectConfigurationException e) {
			throw new AssertionError("Error retrieving description for " + ruleId + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		super.registerQualityIndicators(template, languages, tools);
		// Adds the raexExePath option globally, after the base has registered its indicators.
		template.registerGlobalOption(getOptionForField("raexExePath"));
	}

}
