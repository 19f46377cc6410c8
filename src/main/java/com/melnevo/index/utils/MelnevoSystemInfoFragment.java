/*
 * Collects version and selected server configuration into system-info rows for the "Melnevo
 * Version and Configuration" fragment. The constructor reads the configuration once and fills the
 * entries list through a fixed sequence of add methods. Most of them go through addNonEmpty, so
 * unset values produce no row. Whole groups are skipped when their component or feature is off:
 * the distribution layer when LOCAL, Kubernetes when disabled, workers and service settings when
 * those components are not enabled. Only the uptime row is recomputed, each time
 * convertToKeyValuePairs is called, and it is inserted into a copy of the stored list.
 */
package com.melnevo.index.utils;

import com.melnevo.index.BundleContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.core.configuration.MelnevoInstallationUtils;
import org.solmerio.engine.index.EStartableComponent;
import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.persistence.config.DatabaseConfiguration;
import org.solmerio.engine.service.config.DistributionConfiguration;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Fragment that contains information about the current melnevo version and configuration. We want to have a few select
 * configuration parameters in the system information view.
 */
public class MelnevoSystemInfoFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1L;

	private final List<SystemInfoEntry> entries;

	public MelnevoSystemInfoFragment(ServerConfiguration config) {
		// The storage fragment passes its update interval in ms to this base constructor;
		// Long.MAX_VALUE here fits rows that are built once, with only the uptime computed per
		// call.
		super(Long.MAX_VALUE);
		this.entries = new ArrayList<>();

		entries.add(new SystemInfoEntry("Version", BundleContext.getInstance().getMelnevoVersionDetails()));
		// Lists only enabled components, each name with underscores replaced by spaces and passed
		// through toFirstUpper, joined with ", ".
		entries.add(new SystemInfoEntry("Started components", Stream.of(EStartableComponent.values())
				.filter(EStartableComponent::isEnabled)
				.map(startable -> StringUtils.toFirstUpper(startable.name().replace('_', ' ')))
				.collect(Collectors.joining(", "))));
		// The call order fixes the display order. Version must stay at index 0 because
		// convertToKeyValuePairs inserts Uptime at index 1.
		addDatabaseConfiguration(config.getDatabaseConfiguration());
		addDistributionLayerConfiguration(config.getDistributionConfiguration());
		addInstallationDetails();
		addWorkerConfiguration(config);
		addServiceLayerConfiguration(config);
	}

	private void addDatabaseConfiguration(DatabaseConfiguration databaseConfiguration) {
		addNonEmpty("Database", StringUtils.toFirstUpper(databaseConfiguration.getDatabaseType().name()));
		// Cache size and storage directory are shown only for database types backed by local disk.
		if (databaseConfiguration.getDatabaseType().isLocalDiskBased()) {
			addNonEmpty("Database cache (MB)", Integer.toString(databaseConfiguration.getCacheSizeMB()));
			addNonEmpty("Database directory", databaseConfiguration.getStorageDirectory().getAbsolutePath());
		}
	}

	private void addDistributionLayerConfiguration(DistributionConfiguration distributionConfiguration) {
		if (distributionConfiguration.getLayer() == DistributionConfiguration.EDistributionLayer.LOCAL) {
			// We only want to show more details about the distribution layer if it is set to
			// something else than LOCAL.
			return;
		}
		addNonEmpty("Distribution layer", StringUtils.toFirstUpper(distributionConfiguration.getLayer().name()));
		// The address list is joined with ", "; an empty result is dropped by addNonEmpty.
		addNonEmpty("Distribution layer addresses", StringUtils.concat(distributionConfiguration.getAddresses(), ", "));
		addNonEmpty("Distribution layer public address", distributionConfiguration.getPublicAddress());
		addNonEmpty("Distribution layer client mode", Boolean.toString(distributionConfiguration.isClientMode()));
		// The four Kubernetes rows appear only when the Kubernetes configuration is enabled, and
		// only for a non-LOCAL layer.
		if (distributionConfiguration.getKubernetesConfiguration().isEnabled()) {
			addNonEmpty("Distribution layer kubernetes namespace",
					distributionConfiguration.getKubernetesConfiguration().getNamespace());
			addNonEmpty("Distribution layer service name",
					distributionConfiguration.getKubernetesConfiguration().getServiceName());
			addNonEmpty("Distribution layer kubernetes service label name",
					distributionConfiguration.getKubernetesConfiguration().getServiceLabelName());
			addNonEmpty("Distribution layer kubernetes service label value",
					distributionConfiguration.getKubernetesConfiguration().getServiceLabelValue());
		}
	}

	private void addWorkerConfiguration(ServerConfiguration config) {
		if (EStartableComponent.WORKER.isEnabled()) {
			// Added directly rather than through addNonEmpty, so this row gets no empty check and
			// appears whenever the worker component is enabled.
			entries.add(new SystemInfoEntry("Worker count", config.getNumWorkers()));
		}
	}

	private void addInstallationDetails() {
		Optional<String> installationDir = MelnevoInstallationUtils.getInstallationDirectory()
				.map(path -> path.toAbsolutePath().toString());
		// The "not specified" fallback means this row is always present, even without an
		// installation directory.
		addNonEmpty("Installation directory", installationDir.orElse("not specified"));
	}

	private void addServiceLayerConfiguration(ServerConfiguration config) {
		if (!EStartableComponent.SERVICE_SERVER.isEnabled()) {
			return;
		}
		addNonEmpty("Bind hostname", config.getBindHostname());
		addNonEmpty("URL prefix", config.getUrlPrefix());
		// The HTTP row always appears, reading "disabled" when HTTP is not configured. The three
		// HTTPS rows are omitted entirely when HTTPS is off.
		if (config.isHttpConfigured()) {
			addNonEmpty("HTTP port", Integer.toString(config.getHttpPort()));
		} else {
			addNonEmpty("HTTP port", "disabled");
		}
		if (config.isHttpsConfigured()) {
			addNonEmpty("HTTPS port", Integer.toString(config.getHttpsPort()));
			addNonEmpty("HTTPS keystore path", config.getKeyStorePath());
			addNonEmpty("HTTPS certificate alias", config.getCertificateAlias());
		}
		addNonEmpty("Service log level", StringUtils.toFirstUpper(config.getServiceLogLevel().name()));
		addNonEmpty("User-level logging", Boolean.toString(config.isServiceLogIncludeUsers()));
	}

	/**
	 * Skips values that StringUtils.isEmpty reports as empty, so unset options yield no row
	 * instead of a blank one.
	 */
	private void addNonEmpty(String key, String value) {
		if (!StringUtils.isEmpty(value)) {
			entries.add(new SystemInfoEntry(key, value));
		}
	}

	@Override
	public String getFragmentCaption() {
		return "Melnevo Version and Configuration";
	}

	@Override
	public int getFragmentOrder() {
		// Second fragment.
		return 2;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		// Works on a copy so the stored entries never accumulate Uptime rows across repeated
		// calls.
		List<SystemInfoEntry> updatedEntries = new ArrayList<>(this.entries);
		// Uptime is the elapsed ms between now and getCreatedAt(), formatted by formatDuration.
		updatedEntries.add(1, new SystemInfoEntry("Uptime", formatDuration(
				Duration.ofMillis(DateUtils.getNow().getTime() - getCreatedAt()))));
		return updatedEntries;
	}

	/**
	 * Converts a duration to a string that contains days, hours and minutes in this duration.
	 */
	private static String formatDuration(Duration duration) {
		// Example: 90061000 ms has toDays 1, toHours 25 % 24 = 1 and toMinutes 1501 % 60 = 1,
		// giving "1 days 1 hours 1 minutes ". Zero days or hours are omitted, seconds are dropped,
		// and a zero duration gives "0 minutes ". The result always ends in a space.
		StringBuilder result = new StringBuilder();
		long days = duration.toDays();
		if (days > 0) {
			result.append(days).append(" days ");
		}
		long hours = duration.toHours() % 24;
		if (hours > 0) {
			result.append(hours).append(" hours ");
		}
		long minutes = duration.toMinutes() % 60;
		result.append(minutes).append(" minutes ");
		return result.toString();
	}
}
