// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A quality indicator of the configuration template: a named set of analysis groups with options. */
public class QualityIndicatorTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name. */
	private final String name;

	/** The groups by name. */
	private final Map<String, AnalysisGroupDescriptor> groups = new LinkedHashMap<>();

	/** The options of the indicator. */
	private final List<ConfigOptionDescriptorBase> options = new ArrayList<>();

	/** Creates the indicator with the groups. */
	public QualityIndicatorTemplate(String name, AnalysisGroupDescriptor... groups) {
		this.name = name;
		Arrays.stream(groups).forEach(this::addGroup);
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Adds the group (replacing one of the same name). */
	public void addGroup(AnalysisGroupDescriptor group) {
		groups.put(group.getName(), group);
	}

	/** Returns the group of the name, or {@code null}. */
	public AnalysisGroupDescriptor getGroup(String groupName) {
		return groups.get(groupName);
	}

	/** Returns the names of the groups. */
	public List<String> getGroupNames() {
		return new ArrayList<>(groups.keySet());
	}

	/** Removes the groups of the names. */
	public void removeGroups(Set<String> groupNames) {
		groups.keySet().removeAll(groupNames);
	}

	/** Adds an option. */
	public void addOption(ConfigOptionDescriptorBase option) {
		options.add(option);
	}

	/** Returns the options. */
	public List<ConfigOptionDescriptorBase> getOptions() {
		return Collections.unmodifiableList(options);
	}
}
