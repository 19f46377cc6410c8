package com.melnevo.index.metrics.threshold;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;

/** Tests {@link DatedMetricThresholdConfigurations}. */
class DatedMetricThresholdConfigurationsTest {

	/** A configuration with one "Lines of Code" threshold in group "Size". */
	private static MetricThresholdConfiguration configuration(String name, double yellow) throws Exception {
		MetricThreshold threshold = new MetricThreshold("Lines of Code");
		threshold.setThresholdYellow(yellow);
		MetricThresholdGroup group = new MetricThresholdGroup("Size");
		group.addMetricThreshold(threshold);
		MetricThresholdConfiguration configuration = new MetricThresholdConfiguration(name);
		configuration.addMetricThresholdGroup(group);
		return configuration;
	}

	/** With a default and a dated configuration, the dated one's values apply after its date, the default's before. */
	@Test
	void secondOfTwoConfigurationsAppliesAfterItsDate() throws Exception {
		DatedMetricThresholdConfigurations configurations = new DatedMetricThresholdConfigurations();
		configurations.addEntry(configuration("Default", 300), null);
		configurations.addEntry(configuration("Strict", 100), new Date(100_000_000_000L));

		for (long time : new long[] { 50_000_000_000L, 200_000_000_000L }) {
			Date date = new Date(time);
			MetricThresholdConfigurationInterval interval = configurations.getConfigurationInterval(date);
			String expectedName = time < 100_000_000_000L ? "Default" : "Strict";
			assertEquals(expectedName, interval.getConfigurationAtDate(date).getName());
			assertEquals(time < 100_000_000_000L ? 300 : 100,
					interval.evaluateThresholdWithDefaultLogic("Lines of Code", "Size", date).get()
							.getThresholdYellow());
		}
	}
}
