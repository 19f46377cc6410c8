/*
 * Builds a Hazelcast instance from a distribution configuration that must select the Hazelcast
 * layer. In client mode it returns a client that keeps retrying its cluster connection. Otherwise
 * it returns a cluster member that joins either through a static TCP/IP member list or, when
 * Kubernetes is enabled, through the Kubernetes discovery strategy. Both paths share the same
 * address check and discovery setup, so Kubernetes settings reach clients and members alike. A
 * configured public address is set on a member only after it resolves through DNS.
 */
package com.melnevo.index.distribution;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientNetworkConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.DiscoveryConfig;
import com.hazelcast.config.DiscoveryStrategyConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.kubernetes.HazelcastKubernetesDiscoveryStrategyFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.service.config.DistributionConfiguration;
import org.solmerio.engine.service.config.DistributionKubernetesConfiguration;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.concurrent.ThreadUtils;

/** Creates {@link HazelcastInstance}s as client or server based on the DistributionConfiguration */
public class HazelcastFactory {

	/**
	 * With 10 tries and 6000 ms between them, a public address that never resolves delays member
	 * startup by about 60 seconds before it is dropped.
	 */
	private static final int RESOLVE_HOST_WAIT_MS = 6000;
	private static final int RESOLVE_HOST_TRIES = 10;

	/**
	 * Creates a {@link HazelcastInstance}, either in client or server mode depending on the
	 * DistributionConfiguration
	 */
	public static HazelcastInstance createHazelcastInstance(DistributionConfiguration configuration, Logger logger) {
		// Precondition: any other distribution layer fails this assertion before any Hazelcast
		// config is built.
		CCSMAssert.isTrue(configuration.getLayer() == DistributionConfiguration.EDistributionLayer.HAZELCAST,
				"May only call with hazelcast configuration!");
		if (configuration.isClientMode()) {
			ClientConfig config = new ClientConfig();
			ClientNetworkConfig networkConfig = config.getNetworkConfig();
			// Keep retrying the connection indefinitely.
			config.getConnectionStrategyConfig().getConnectionRetryConfig().setClusterConnectTimeoutMillis(Long.MAX_VALUE);
			// The explicit address list is applied only when its first entry is non-empty;
			// otherwise the client keeps its default addresses and relies on discovery.
			if (hasValidAddresses(configuration)) {
				networkConfig.setAddresses(configuration.getAddresses());
			}
			addDiscoveryStrategies(configuration, networkConfig.getDiscoveryConfig());
			return HazelcastClient.newHazelcastClient(config);
		}

		Config config = new Config();
		NetworkConfig networkConfig = config.getNetworkConfig();
		networkConfig.setReuseAddress(true);
		networkConfig.getJoin().getMulticastConfig().setEnabled(false);
		networkConfig.getJoin().getAwsConfig().setEnabled(false);
		// TCP/IP join is on exactly when Kubernetes is off, so a member uses either the static
		// member list or Kubernetes discovery, never both.
		networkConfig.getJoin().getTcpIpConfig()
				.setEnabled(!configuration.getKubernetesConfiguration().isEnabled());
		if (!StringUtils.isEmpty(configuration.getPublicAddress())) {
			waitResolveAndSetPublicAdress(configuration, networkConfig, logger);
		}
		if (hasValidAddresses(configuration)) {
			networkConfig.getJoin().getTcpIpConfig().setMembers(configuration.getAddresses());
			// The 60-second connection timeout applies only when explicit members are given.
			networkConfig.getJoin().getTcpIpConfig().setConnectionTimeoutSeconds(60);
		}
		if (configuration.getKubernetesConfiguration().isEnabled()) {
			// Kubernetes discovery also needs discovery enabled as a Hazelcast property on the
			// member config.
			config.setProperty("hazelcast.discovery.enabled", "true");
		}
		addDiscoveryStrategies(configuration, networkConfig.getJoin().getDiscoveryConfig());
		return Hazelcast.newHazelcastInstance(config);
	}

	/**
	 * Resolves the name first so an unresolvable public address is never set. The loop sleeps
	 * after every failed try, including the last. If all tries fail, the member starts without a
	 * public address and only an error is logged.
	 */
	private static void waitResolveAndSetPublicAdress(DistributionConfiguration configuration,
			NetworkConfig networkConfig, Logger logger) {
		for (int i = 0; i < RESOLVE_HOST_TRIES; i++) {
			try {
				InetAddress.getByName(configuration.getPublicAddress());
				networkConfig.setPublicAddress(configuration.getPublicAddress());
				return;
			} catch (UnknownHostException e) {
				logger.info("Could not resolve '" + configuration.getPublicAddress() + "', retrying in "
						+ RESOLVE_HOST_WAIT_MS + "ms...");
				ThreadUtils.sleep(RESOLVE_HOST_WAIT_MS);
			}
		}
		logger.error("Could not resolve '" + configuration.getPublicAddress() + "'. Ignoring it...");
	}

	/**
	 * Only the first entry is checked: an empty list or [""] counts as invalid, while ["host", ""]
	 * is valid and the whole list is passed on.
	 */
	private static boolean hasValidAddresses(DistributionConfiguration configuration) {
		return !configuration.getAddresses().isEmpty() &&
				!StringUtils.isEmpty(configuration.getAddresses().get(0));
	}

	/**
	 * Adds the Kubernetes strategy only when Kubernetes is enabled. The caller passes either the
	 * client's or the member's join discovery config.
	 */
	private static void addDiscoveryStrategies(DistributionConfiguration configuration,
			DiscoveryConfig discoveryConfig) {
		DistributionKubernetesConfiguration kubernetesConfiguration =
				configuration.getKubernetesConfiguration();
		if (kubernetesConfiguration.isEnabled()) {
			DiscoveryStrategyConfig discoveryStrategy = new DiscoveryStrategyConfig(
					new HazelcastKubernetesDiscoveryStrategyFactory());
			addPropertyIfNotEmpty(discoveryStrategy, "namespace",
					kubernetesConfiguration.getNamespace());
			addPropertyIfNotEmpty(discoveryStrategy, "service-name",
					kubernetesConfiguration.getServiceName());
			addPropertyIfNotEmpty(discoveryStrategy, "service-label-name",
					kubernetesConfiguration.getServiceLabelName());
			addPropertyIfNotEmpty(discoveryStrategy, "service-label-value",
					kubernetesConfiguration.getServiceLabelValue());
			discoveryConfig.addDiscoveryStrategyConfig(discoveryStrategy);
		}
	}

	/**
	 * Null or empty values are skipped, so settings that are not configured are never added as
	 * properties.
	 */
	private static void addPropertyIfNotEmpty(DiscoveryStrategyConfig discoveryStrategy, String key,
			String value) {
		if (!StringUtils.isEmpty(value)) {
			discoveryStrategy.addProperty(key, value);
		}
	}

}
