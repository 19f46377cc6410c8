/*
 * Prepares project setup for RAËX-based tools and maps every rule ID to C#. Setup first checks
 * that dotnet is installed, then creates a parallel trigger for RaexFindingsSynchronizer if none
 * with its block name exists, and only then runs the parent's setup. Quality-indicator
 * registration adds this configuration to the template before the parent registers its indicators.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.findings.raex.RaexFindingsSynchronizer;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.io.DotNetUtils;

/**
 * Base class for all RAËX-related configurations.
 */
public abstract class RaexConfigurationBase extends ToolConfigurationBase {

	/** Category name used by RAËX-based configurations. */
	public static final String CATEGORY_NAME = "RAËX";

	/** Constructor. */
	protected RaexConfigurationBase(EAnalysisTool tool, String categoryName, String descriptionPath,
			String mappingsFile) throws ProjectConfigurationException {
		super(tool, categoryName, descriptionPath, mappingsFile, "");
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Runs first, so a missing dotnet aborts setup before any trigger or parent setup is
		// created.
		ensureDotnetIsInstalled();

		TriggerBuilder triggerBuilder = new TriggerBuilder(RaexFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		// Subclasses all build the same synchronizer block name, so this check keeps a second
		// configuration from adding a duplicate trigger.
		if (!proxy.isTriggerAlreadyCreated(triggerBuilder.getSimpleBlockName())) {
			proxy.createTrigger(triggerBuilder);
		}
		super.configureProject(proxy);

	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);
		super.registerQualityIndicators(template, languages, tools);
	}

	private static void ensureDotnetIsInstalled() throws ProjectConfigurationException {
		String dotnetInstallationStatus = DotNetUtils.checkDotnetIsInstalled();
		// A null status means dotnet was found; any other value is passed on as the exception
		// message.
		if (dotnetInstallationStatus != null) {
			throw new ProjectConfigurationException(dotnetInstallationStatus);
		}
	}

	@Override
	protected ELanguage determineLanguage(String ruleId) {
		// All SonarLint + RAËX checks are for C# code only.
		return ELanguage.CS;
	}
}
