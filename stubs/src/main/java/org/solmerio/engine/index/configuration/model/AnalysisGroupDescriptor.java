// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

/** A group of the analysis profile: the configuration items (findings, options) shown together. */
public class AnalysisGroupDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name. */
	private final String name;

	/** The items. */
	private final List<ConfigurationItemBase> configurationItems;

	/** Checks that belong to the group but are not configured, as name and readable name. */
	private final PairList<String, String> unconfiguredChecks = new PairList<>();

	/** Creates the group. */
	public AnalysisGroupDescriptor(String name, ConfigurationItemBase... configurationItems) {
		this.name = name;
		this.configurationItems = new ArrayList<>(Arrays.asList(configurationItems));
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the items. */
	public List<ConfigurationItemBase> getConfigurationItems() {
		return Collections.unmodifiableList(configurationItems);
	}

	/** Adds items. */
	public void add(ConfigurationItemBase item) {
		addConfigurationItems(java.util.Collections.singletonList(item));
	}

	/** Adds the configuration items. */
	public void addConfigurationItems(List<? extends ConfigurationItemBase> items) {
		configurationItems.addAll(items);
	}

	/** Adds a check that belongs to the group but is not configured. */
	public void addUnconfiguredCheck(String checkName, String readableName) {
		unconfiguredChecks.add(checkName, readableName);
	}

	/** Returns the checks that are not configured, as name and readable name. */
	public PairList<String, String> getUnconfiguredChecks() {
		return unconfiguredChecks;
	}
}
