// Stand-in for the host engine's org.solmerio.engine.index.configuration.instance.ProjectConfiguration (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * The configuration of a project: its name, ids, analysis profile (by name or embedded), metric threshold
 * configuration and connectors.
 */
public class ProjectConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name. */
	@JsonProperty("name")
	private String name;

	/** The name of the analysis profile, or {@code null} if it is embedded. */
	@JsonProperty("profile")
	private String analysisProfileName;

	/** The public ids; the first is the primary one. */
	@JsonProperty("publicIds")
	private List<PublicProjectId> publicIds = new ArrayList<>();

	/** The internal id, {@code null} until the project is created. */
	@JsonProperty("internalId")
	private InternalProjectId internalId;

	/** The id of the project this one was copied from, or {@code null}. */
	@JsonProperty("parentProjectId")
	private String parentProjectId;

	/** The embedded analysis profile, or {@code null}. */
	@JsonProperty("embeddedProfile")
	private AnalysisProfile embeddedProfile;

	/** The metric threshold configuration, or {@code null} for the default one. */
	@JsonProperty("metricThresholdConfiguration")
	private MetricThresholdConfiguration metricThresholdConfiguration;

	/** The connectors. */
	@JsonProperty("connectors")
	private List<ConnectorConfiguration> connectors = new ArrayList<>();

	/** For deserialization. */
	protected ProjectConfiguration() {
		// fields are set by the deserializer
	}

	/** Creates the configuration. */
	public ProjectConfiguration(String name, String analysisProfileName, List<PublicProjectId> publicIds,
			String parentProjectId) {
		this.name = name;
		this.analysisProfileName = analysisProfileName;
		this.publicIds = new ArrayList<>(publicIds);
		this.parentProjectId = parentProjectId;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the name of the analysis profile, or {@code null} if it is embedded. */
	public String getAnalysisProfileName() {
		return analysisProfileName;
	}

	/** Returns the public ids; the first is the primary one. */
	public List<PublicProjectId> getPublicIds() {
		return publicIds;
	}

	/** Sets the public ids. */
	public void setPublicIds(List<PublicProjectId> publicIds) {
		this.publicIds = new ArrayList<>(publicIds);
	}

	/** Returns the primary public id. */
	public PublicProjectId getPrimaryPublicId() {
		return publicIds.get(0);
	}

	/** Returns the internal id, {@code null} until the project is created. */
	public InternalProjectId getInternalId() {
		return internalId;
	}

	/** Sets the internal id. */
	public void setInternalId(InternalProjectId internalId) {
		this.internalId = internalId;
	}

	/** Returns the id of the project this one was copied from, or {@code null}. */
	public String getParentProjectId() {
		return parentProjectId;
	}

	/** Returns the embedded analysis profile, or {@code null}. */
	public AnalysisProfile getEmbeddedProfile() {
		return embeddedProfile;
	}

	/** Sets the embedded analysis profile. */
	public void setEmbeddedProfile(AnalysisProfile embeddedProfile) {
		this.embeddedProfile = embeddedProfile;
	}

	/** Returns the metric threshold configuration, or {@code null}. */
	public MetricThresholdConfiguration getMetricThresholdConfiguration() {
		return metricThresholdConfiguration;
	}

	/** Sets the metric threshold configuration. */
	public void setMetricThresholdConfiguration(MetricThresholdConfiguration metricThresholdConfiguration) {
		this.metricThresholdConfiguration = metricThresholdConfiguration;
	}

	/** Returns the connectors. */
	public UnmodifiableList<ConnectorConfiguration> getConnectors() {
		return new UnmodifiableList<>(connectors);
	}

	/** Returns the connectors of the type (readable name). */
	public List<ConnectorConfiguration> getConnectorsByName(String type) {
		return connectors.stream().filter(connector -> connector.getType().equals(type)).collect(Collectors.toList());
	}
}
