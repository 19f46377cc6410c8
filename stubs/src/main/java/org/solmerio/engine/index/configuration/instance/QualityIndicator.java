// Stand-in for the host engine's org.solmerio.engine.index.configuration.instance.QualityIndicator (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/** A quality indicator of an analysis profile: a named list of analysis groups. */
public class QualityIndicator extends ConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	/** The name. */
	@JsonProperty("name")
	private String name;

	/** The groups. */
	@JsonProperty("groups")
	private final List<AnalysisGroup> groups = new ArrayList<>();

	/** For deserialization. */
	protected QualityIndicator() {
		// fields are set by the deserializer
	}

	/** Creates the indicator. */
	public QualityIndicator(String name) {
		this.name = name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the groups. */
	public UnmodifiableList<AnalysisGroup> getGroups() {
		return new UnmodifiableList<>(groups);
	}

	/** Adds a group. */
	public void addGroup(AnalysisGroup group) {
		groups.add(group);
	}
}
