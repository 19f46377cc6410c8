// Stand-in for the host engine's org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.indexes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Holds the metric threshold configurations by name. */
@Index(name = "metric-threshold-configurations", options = EStorageOption.BACKUP)
public class MetricThresholdConfigurationIndex extends SerializationBasedValueIndex<MetricThresholdConfiguration>
		implements IGlobalIndex {

	/** Creates the index on the given store. */
	public MetricThresholdConfigurationIndex(IStore store) {
		super(store);
	}

	/** Returns the configuration of the name, without its base configurations, or {@code null}. */
	public MetricThresholdConfiguration getConfigurationWithoutLoadingBaseConfiguration(String name)
			throws StorageException {
		return getValue(name);
	}

	/** Returns the configuration of the name with its base configurations loaded, or {@code null}. */
	public MetricThresholdConfiguration getConfigurationAndLoadBaseConfiguration(String name) throws StorageException {
		MetricThresholdConfiguration configuration = getValue(name);
		if (configuration == null) {
			return null;
		}
		try {
			loadBaseConfigurations(configuration);
		} catch (MetricThresholdConfigurationException e) {
			throw new StorageException("Cannot load the base configurations of " + name + ": " + e.getMessage(), e);
		}
		return configuration;
	}

	/**
	 * Loads the base configurations of the configuration (transitively: the base configurations of each loaded one
	 * are loaded too) and hands them to it; fails if a base configuration does not exist.
	 */
	public void loadBaseConfigurations(MetricThresholdConfiguration configuration)
			throws StorageException, MetricThresholdConfigurationException {
		loadBaseConfigurations(configuration, new HashSet<>(Collections.singleton(configuration.getName())));
	}

	private void loadBaseConfigurations(MetricThresholdConfiguration configuration, Set<String> seenNames)
			throws StorageException, MetricThresholdConfigurationException {
		List<MetricThresholdConfiguration> baseConfigurations = new ArrayList<>();
		for (String baseName : configuration.getBaseConfigurationNames()) {
			MetricThresholdConfiguration base = getValue(baseName);
			if (base == null) {
				throw new MetricThresholdConfigurationException("Unknown base configuration " + baseName);
			}
			if (seenNames.add(baseName)) {
				loadBaseConfigurations(base, seenNames);
			}
			baseConfigurations.add(base);
		}
		configuration.setBaseConfigurations(baseConfigurations);
	}
}
