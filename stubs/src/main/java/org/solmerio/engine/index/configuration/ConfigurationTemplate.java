// Stand-in for the host engine's org.solmerio.engine.index.configuration.ConfigurationTemplate (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;

/**
 * What can be configured in an analysis profile for given languages and tools: the analysis configurations, the
 * global options, the analysis groups and the quality indicators grouping them.
 */
public class ConfigurationTemplate {

	/** The registered configurations. */
	private final List<AnalysisConfigurationBase> configurations = new ArrayList<>();

	/** The global options. */
	private final List<ConfigOptionDescriptorBase> globalOptions = new ArrayList<>();

	/** The analysis groups by name. */
	private final Map<String, AnalysisGroupDescriptor> analysisGroups = new LinkedHashMap<>();

	/** The quality indicators by name. */
	private final Map<String, QualityIndicatorTemplate> qualityIndicators = new LinkedHashMap<>();

	/** Registers a configuration. */
	public void registerConfiguration(AnalysisConfigurationBase configuration) {
		configurations.add(configuration);
	}

	/** Returns the registered configurations. */
	public List<AnalysisConfigurationBase> getConfigurations() {
		return Collections.unmodifiableList(configurations);
	}

	/** Registers a global option. */
	public void registerGlobalOption(ConfigOptionDescriptorBase option) {
		globalOptions.add(option);
	}

	/** Returns the global options. */
	public List<ConfigOptionDescriptorBase> getGlobalOptions() {
		return Collections.unmodifiableList(globalOptions);
	}

	/** Registers (or replaces) an analysis group. */
	public void registerAnalysisGroup(AnalysisGroupDescriptor group) {
		analysisGroups.put(group.getName(), group);
	}

	/**
	 * Adds the items to the analysis group (created if missing) and, if a quality indicator is given, puts the group
	 * into that indicator (created if missing).
	 */
	public void registerConfigurationItems(String groupName, String qualityIndicatorName,
			java.util.Collection<? extends ConfigurationItemBase> items) {
		AnalysisGroupDescriptor group = analysisGroups.computeIfAbsent(groupName, AnalysisGroupDescriptor::new);
		group.addConfigurationItems(new java.util.ArrayList<>(items));
		if (qualityIndicatorName != null) {
			getOrCreateQualityIndicatorTemplate(qualityIndicatorName).addGroup(group);
		}
	}

	/** Returns the analysis group of the name, or {@code null}. */
	public AnalysisGroupDescriptor getAnalysisGroup(String name) {
		return analysisGroups.get(name);
	}

	/** Returns all analysis groups. */
	public List<AnalysisGroupDescriptor> getAnalysisGroups() {
		return new ArrayList<>(analysisGroups.values());
	}

	/** Registers (or replaces) a quality indicator. */
	public void registerQualityIndicatorTemplate(QualityIndicatorTemplate qualityIndicator) {
		qualityIndicators.put(qualityIndicator.getName(), qualityIndicator);
	}

	/** Returns the quality indicator of the name, creating an empty one if missing. */
	public QualityIndicatorTemplate getOrCreateQualityIndicatorTemplate(String name) {
		return qualityIndicators.computeIfAbsent(name, QualityIndicatorTemplate::new);
	}

	/** Returns the quality indicator of the name, or {@code null}. */
	public QualityIndicatorTemplate getQualityIndicator(String name) {
		return qualityIndicators.get(name);
	}

	/** Returns all quality indicators. */
	public List<QualityIndicatorTemplate> getQualityIndicators() {
		return new ArrayList<>(qualityIndicators.values());
	}

	/** Removes the quality indicators of the names. */
	public void removeQualityIndicatorTemplates(Collection<String> names) {
		qualityIndicators.keySet().removeAll(names);
	}
}
