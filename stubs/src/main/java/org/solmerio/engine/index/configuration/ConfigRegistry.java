// Stand-in for the host engine's org.solmerio.engine.index.configuration.ConfigRegistry (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/** Keeps the analysis contributors and the connector descriptors the program registers. */
public class ConfigRegistry {

	/** The single instance. */
	private static final ConfigRegistry INSTANCE = new ConfigRegistry();

	/** The contributors, in order of registration. */
	private final List<AnalysisContributorBase> contributors = new ArrayList<>();

	/** The connector descriptor classes, in order of registration. */
	private final List<Class<? extends ConnectorDescriptorBase>> connectorDescriptors = new ArrayList<>();

	/** Returns the single instance. */
	public static ConfigRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers a contributor. */
	public synchronized void addContributor(AnalysisContributorBase contributor) {
		contributors.add(contributor);
	}

	/** Registers a connector descriptor class (once). */
	public synchronized void addConnectorDescriptor(Class<? extends ConnectorDescriptorBase> descriptorClass) {
		if (!connectorDescriptors.contains(descriptorClass)) {
			connectorDescriptors.add(descriptorClass);
		}
	}

	/** Returns the registered connector descriptor classes. */
	public synchronized List<Class<? extends ConnectorDescriptorBase>> getConnectorDescriptors() {
		return new ArrayList<>(connectorDescriptors);
	}

	/** Creates the analysis configurations of all contributors for the tools. */
	public synchronized List<AnalysisConfigurationBase> createConfigurations(Collection<EAnalysisTool> tools,
			GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		List<AnalysisConfigurationBase> result = new ArrayList<>();
		for (AnalysisContributorBase contributor : contributors) {
			result.addAll(contributor.createConfigurations(tools, globalStorageSystem));
		}
		return result;
	}

	/** Creates the template of what can be configured for the languages and tools. */
	public ConfigurationTemplate createConfigurationTemplate(Collection<ELanguage> languages,
			Collection<EAnalysisTool> tools, SchemaAwareStorageSystem storageSystem)
			throws ProjectConfigurationException {
		GlobalStorageSystem globalStorageSystem;
		if (storageSystem instanceof GlobalStorageSystem) {
			globalStorageSystem = (GlobalStorageSystem) storageSystem;
		} else {
			globalStorageSystem = new GlobalStorageSystem(storageSystem.getRawStorageSystem(),
					storageSystem.getCacheProvider());
		}
		EnumSet<ELanguage> languageSet = EnumSet.noneOf(ELanguage.class);
		languageSet.addAll(languages);
		EnumSet<EAnalysisTool> toolSet = EnumSet.noneOf(EAnalysisTool.class);
		toolSet.addAll(tools);
		ConfigurationTemplate template = new ConfigurationTemplate();
		for (AnalysisConfigurationBase configuration : createConfigurations(toolSet, globalStorageSystem)) {
			configuration.registerQualityIndicators(template, languageSet, toolSet);
		}
		return template;
	}
}
