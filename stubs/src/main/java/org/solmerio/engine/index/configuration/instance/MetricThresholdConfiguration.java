// Stand-in for the host engine's org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * A metric threshold configuration: groups of metric thresholds, and the names of the configurations it is based on,
 * whose groups it includes.
 */
public class MetricThresholdConfiguration extends NamedConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	/** The names of the configurations this one is based on. */
	@JsonProperty("baseConfigurationNames")
	private final List<String> baseConfigurationNames = new ArrayList<>();

	/** The groups of thresholds. */
	@JsonProperty("metricThresholdGroupList")
	private final List<MetricThresholdGroup> metricThresholdGroupList = new ArrayList<>();

	/** The loaded base configurations, {@code null} until they are loaded. */
	private transient List<MetricThresholdConfiguration> baseConfigurations;

	/** For deserialization. */
	protected MetricThresholdConfiguration() {
		// fields are set by the deserializer
	}

	/** Creates the configuration with the name, without groups. */
	public MetricThresholdConfiguration(String name) {
		super(name);
	}

	/** Creates the configuration with the name and the groups. */
	public MetricThresholdConfiguration(String name, List<MetricThresholdGroup> groups) {
		super(name);
		metricThresholdGroupList.addAll(groups);
	}

	/** Adds a group of thresholds. */
	public void addMetricThresholdGroup(MetricThresholdGroup group) {
		metricThresholdGroupList.add(group);
	}

	/**
	 * Returns the groups of the (loaded) base configurations, transitively, followed by the own groups, so a later
	 * group can override thresholds of an earlier one; fails if the base configurations are not loaded.
	 */
	public List<MetricThresholdGroup> computeTransitiveMetricThresholdGroups()
			throws MetricThresholdConfigurationException {
		List<MetricThresholdGroup> groups = new ArrayList<>();
		if (!baseConfigurationNames.isEmpty()) {
			if (baseConfigurations == null) {
				throw new MetricThresholdConfigurationException(
						"The base configurations of " + getName() + " are not loaded");
			}
			for (MetricThresholdConfiguration base : baseConfigurations) {
				groups.addAll(base.computeTransitiveMetricThresholdGroups());
			}
		}
		groups.addAll(metricThresholdGroupList);
		return groups;
	}

	/** Returns the names of the configurations this one is based on. */
	public List<String> getBaseConfigurationNames() {
		return baseConfigurationNames;
	}

	/** Sets the loaded base configurations. */
	public void setBaseConfigurations(List<MetricThresholdConfiguration> baseConfigurations) {
		this.baseConfigurations = baseConfigurations;
	}

	/**
	 * Drops groups without thresholds and checks that the configuration has a name, that each group has a unique
	 * name, and that the configuration is not among its (loaded) base configurations.
	 */
	public void adjustAndValidateData() throws MetricThresholdConfigurationException {
		if (StringUtils.isEmpty(getName())) {
			throw new MetricThresholdConfigurationException("The metric threshold configuration has no name");
		}
		metricThresholdGroupList.removeIf(group -> group.getMetricThresholdList().isEmpty());
		Set<String> groupNames = new HashSet<>();
		for (MetricThresholdGroup group : metricThresholdGroupList) {
			if (StringUtils.isEmpty(group.getGroupName()) || !groupNames.add(group.getGroupName())) {
				throw new MetricThresholdConfigurationException(
						"Missing or duplicate group name '" + group.getGroupName() + "' in " + getName());
			}
		}
		if (baseConfigurations != null) {
			for (MetricThresholdConfiguration base : baseConfigurations) {
				if (base.getName().equals(getName())) {
					throw new MetricThresholdConfigurationException(getName() + " is based on itself");
				}
			}
		}
	}
}
