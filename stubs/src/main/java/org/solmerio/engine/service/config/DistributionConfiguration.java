// Stand-in for the host engine's org.solmerio.engine.service.config.DistributionConfiguration (not part of this program): only the members this program calls.
package org.solmerio.engine.service.config;

import java.util.List;

/** How the server instances are distributed: the distribution layer and its addresses. */
public class DistributionConfiguration {

	/** The distribution layers. */
	public enum EDistributionLayer {

		/** A single instance, nothing distributed. */
		LOCAL,

		/** Instances form a Hazelcast cluster. */
		HAZELCAST
	}

	/** The distribution layer. */
	private final EDistributionLayer layer;

	/** Whether this instance joins as a client instead of a member. */
	private final boolean clientMode;

	/** The addresses of the (other) members. */
	private final List<String> addresses;

	/** The address this instance advertises, or null. */
	private final String publicAddress;

	/** The Kubernetes discovery settings. */
	private final DistributionKubernetesConfiguration kubernetesConfiguration;

	/** Creates the configuration. */
	public DistributionConfiguration(EDistributionLayer layer, boolean clientMode, List<String> addresses,
			String publicAddress, DistributionKubernetesConfiguration kubernetesConfiguration) {
		this.layer = layer;
		this.clientMode = clientMode;
		this.addresses = addresses;
		this.publicAddress = publicAddress;
		this.kubernetesConfiguration = kubernetesConfiguration;
	}

	/** Returns the distribution layer. */
	public EDistributionLayer getLayer() {
		return layer;
	}

	/** Returns whether this instance joins as a client instead of a member. */
	public boolean isClientMode() {
		return clientMode;
	}

	/** Returns the addresses of the (other) members. */
	public List<String> getAddresses() {
		return addresses;
	}

	/** Returns the address this instance advertises, or null. */
	public String getPublicAddress() {
		return publicAddress;
	}

	/** Returns the Kubernetes discovery settings. */
	public DistributionKubernetesConfiguration getKubernetesConfiguration() {
		return kubernetesConfiguration;
	}
}
