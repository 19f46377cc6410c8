/*
 * Shared setup for tool configurations whose findings come from a synchronizer class that the
 * subclass chooses. The constructor passes the tool, category, description and mappings locations
 * to the base with an empty final argument, keeps the synchronizer class and then calls
 * autoExpose. When a project is configured, it first requires an installed dotnet and fails with
 * the returned status message otherwise. It then registers a parallel trigger for the stored
 * synchronizer before handing the proxy to the base configuration.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.findings.raex.RaexFindingsSynchronizerBase;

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
 * Base class for {@link IToolConfiguration}s for RA\u00cbX.
 */
public abstract class RaexConfigurationBase extends ToolConfigurationBase {

	/** Constant field for CATEGORY_NAME (= {@value CATEGORY_NAME}). */
	public static final String CATEGORY_NAME = "RA\u00cbX";
	/**
	 * Synchronizer class that the project trigger runs, fixed by the subclass at construction,
	 * e.g. SonarLintCsFindingsSynchronizer.
	 */
	private final Class<? extends RaexFindingsSynchronizerBase> toolClass;

	/** Constructor. */
	protected RaexConfigurationBase(EAnalysisTool analysisTool, Class<? extends RaexFindingsSynchronizerBase> toolClass,
			String categoryName,
			String descriptionPath, String mappingsFile) throws ProjectConfigurationException {
		super(analysisTool, categoryName, descriptionPath, mappingsFile, "");
		this.toolClass = toolClass;
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Checked before any trigger is built, so a missing dotnet aborts configuration before
		// anything is registered with the proxy.
		ensureDotnetIsInstalled();

		TriggerBuilder triggerBuilder = new TriggerBuilder(toolClass, ETriggerConcurrency.PARALLEL);

		proxy.createTrigger(triggerBuilder);
		// The tool's own trigger is created before the base configuration runs.
		super.configureProject(proxy);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		super.registerQualityIndicators(template, languages, tools);
	}

	/**
	 * Ensures that dotnet is installed.
	 *
	 * @throws ProjectConfigurationException if dotnet could not be found
	 */
	private static void ensureDotnetIsInstalled() throws ProjectConfigurationException {
		// A null result counts as installed; any other value is taken as the error text of the
		// exception.
		String dotnetInstallationStatus = DotNetUtils.checkDotnetIsInstalled();
		if (dotnetInstallationStatus != null) {
			throw new ProjectConfigurationException(dotnetInstallationStatus);
		}
	}

}
