// Stand-in for the host engine's org.solmerio.engine.service.config.DistributionKubernetesConfiguration (not part of this program): only the members this program calls.
package org.solmerio.engine.service.config;

/** The settings of the discovery of cluster members in Kubernetes. */
public class DistributionKubernetesConfiguration {

	/** Whether the discovery is enabled. */
	private final boolean enabled;

	/** The namespace to look in, or null. */
	private final String namespace;

	/** The name of the service of the members, or null. */
	private final String serviceName;

	/** The name of the label of the members' service, or null. */
	private final String serviceLabelName;

	/** The value of the label of the members' service, or null. */
	private final String serviceLabelValue;

	/** Creates the settings. */
	public DistributionKubernetesConfiguration(boolean enabled, String namespace, String serviceName,
			String serviceLabelName, String serviceLabelValue) {
		this.enabled = enabled;
		this.namespace = namespace;
		this.serviceName = serviceName;
		this.serviceLabelName = serviceLabelName;
		this.serviceLabelValue = serviceLabelValue;
	}

	/** Returns whether the discovery is enabled. */
	public boolean isEnabled() {
		return enabled;
	}

	/** Returns the namespace to look in, or null. */
	public String getNamespace() {
		return namespace;
	}

	/** Returns the name of the service of the members, or null. */
	public String getServiceName() {
		return serviceName;
	}

	/** Returns the name of the label of the members' service, or null. */
	public String getServiceLabelName() {
		return serviceLabelName;
	}

	/** Returns the value of the label of the members' service, or null. */
	public String getServiceLabelValue() {
		return serviceLabelValue;
	}
}
