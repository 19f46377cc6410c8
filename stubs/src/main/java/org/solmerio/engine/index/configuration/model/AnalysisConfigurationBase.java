// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

/**
 * Base class of the analysis configurations: each provides options, findings and metrics for the analysis profile and
 * sets up the indexes and triggers of a project.
 */
public abstract class AnalysisConfigurationBase {

	/** The options by field name (exposed fields) or option name (others). */
	private final Map<String, ConfigOptionDescriptorBase> options = new LinkedHashMap<>();

	/** The findings. */
	private final List<FindingDescriptor> findingDescriptors = new ArrayList<>();

	/** The metrics. */
	private final List<MetricDescriptor> metricDescriptors = new ArrayList<>();

	/** Sets up the indexes and triggers of the project. */
	public abstract void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException;

	/** Registers the configuration's options and groups in the template; by default only the configuration. */
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);
	}

	/** Returns whether every project uses the configuration. */
	public boolean isCoreConfiguration() {
		return false;
	}

	/** Returns the configurations this one needs. */
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		return Collections.emptyList();
	}

	/** Creates the options of the fields annotated with {@link ConfigExposed}. */
	protected void autoExpose() {
		options.putAll(FieldOptionDescriptor.exposeFields(this));
	}

	/** Returns the option of the exposed field; fails if there is none. */
	protected ConfigOptionDescriptorBase getOptionForField(String fieldName) {
		ConfigOptionDescriptorBase option = options.get(fieldName);
		if (option == null) {
			throw new IllegalArgumentException("No exposed field " + fieldName + " in " + getClass().getName());
		}
		return option;
	}

	/** Adds an option. */
	protected void addOption(ConfigOptionDescriptorBase option) {
		option.setConfiguration(this);
		options.put(option.getName(), option);
	}

	/** Returns all options. */
	public List<ConfigOptionDescriptorBase> getOptions() {
		return new ArrayList<>(options.values());
	}

	/** Adds a finding. */
	protected void addFindingDescriptor(FindingDescriptor findingDescriptor) {
		findingDescriptors.add(findingDescriptor);
	}

	/** Returns the findings. */
	public List<FindingDescriptor> getFindingDescriptors() {
		return Collections.unmodifiableList(findingDescriptors);
	}

	/** Adds a metric. */
	protected void addMetricDescriptor(MetricDescriptor metricDescriptor) {
		metricDescriptors.add(metricDescriptor);
	}

	/** Returns the metrics. */
	public List<MetricDescriptor> getProvidedMetrics() {
		return Collections.unmodifiableList(metricDescriptors);
	}
}
