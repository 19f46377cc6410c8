/*
 * Adds an inconsistent-clone-change alerter to a project, controlled by one exposed boolean. The
 * option is shown in the template's "Code Clones" group when that group exists. configureProject
 * creates the alerter trigger only when the clone synchronizer's trigger already exists and the
 * option is on, and CloningConfiguration is declared as required.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.commit_alert.clone.InconsistentCloneChangeAlerter;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.code_clones.CloneSynchronizer;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.analyses.CloningConfiguration;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Allows configuring an alerter for inconsistent clone changes.
 */
public class InconsistentCloneChangeAlertConfiguration extends AnalysisConfigurationBase {

	/** Whether to add alerts for inconsistent changes. */
	@ConfigExposed(name = "Alert inconsistent changes", description = "Whether to add alerts for inconsistent clone changes.", visibility = EConfigVisibility.ADVANCED)
	private boolean alertInconsistentChanges = true;

	/**
	 * Creates new instance. For the use of the automatic configuration mechanism.
	 */
	public InconsistentCloneChangeAlertConfiguration() {
		autoExpose();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);

		AnalysisGroupDescriptor cloningAnalysisGroup = template.getAnalysisGroup("Code Clones");
		// If the template has no "Code Clones" group, the option is not added to any group here.
		if (cloningAnalysisGroup != null) {
			cloningAnalysisGroup.add(getOptionForField("alertInconsistentChanges"));
		}
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The existing trigger is looked up by CloneSynchronizer's simple class name. Without it
		// no alert trigger is created, even when alertInconsistentChanges is true.
		if (proxy.isTriggerAlreadyCreated(CloneSynchronizer.class.getSimpleName()) && alertInconsistentChanges) {
			createCloneAlertTrigger(proxy);
		}
	}

	private static void createCloneAlertTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Created with OUTPUT_ISOLATED concurrency and no block parameters.
		proxy.createTrigger(new TriggerBuilder(InconsistentCloneChangeAlerter.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// Returns a one-element immutable list naming CloningConfiguration.
		return Collections.singletonList(CloningConfiguration.class);
	}
}
