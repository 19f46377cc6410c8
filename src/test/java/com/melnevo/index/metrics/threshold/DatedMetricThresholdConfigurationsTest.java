/*
 * Tests how dated metric threshold configurations pick the configuration in force at a given time.
 * The first test builds two configurations in memory: one undated and one dated at 100,000,000,000
 * ms after the epoch. It probes one time before that instant and one after it. The second test
 * loads the example profile, project and thresholds into a full index server start. It writes a
 * renamed copy of the example thresholds to a temporary directory so that a second configuration
 * exists. It then validates a project option that lists both configurations and builds the dated
 * configurations from the option's entries, using the project and global storage.
 */
package com.melnevo.index.metrics.threshold;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melnevo.index.IndexServerStart;
import com.melnevo.index.thresholds.MetricThresholdConfigurationWithTimeSpecification;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationsOption;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/** Tests {@link DatedMetricThresholdConfigurations}. */
class DatedMetricThresholdConfigurationsTest {

	/** A configuration with one "Lines of Code" threshold in group "Size". */
	private static MetricThresholdConfiguration configuration(String name, double yellow) throws Exception {
		// Only the yellow threshold is set, and it is the only value read back, so it alone tells
		// the two configurations apart.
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
		// A null date makes this the entry that applies before any dated one. The second entry
		// takes over from its date on.
		configurations.addEntry(configuration("Default", 300), null);
		configurations.addEntry(configuration("Strict", 100), new Date(100_000_000_000L));

		// The two times fall on either side of the 100,000,000,000 ms switch. For example,
		// 50,000,000,000 is below it, so "Default" with yellow 300 is expected; 200,000,000,000 is
		// above it, so "Strict" with 100 is expected.
		for (long time : new long[] { 50_000_000_000L, 200_000_000_000L }) {
			Date date = new Date(time);
			MetricThresholdConfigurationInterval interval = configurations.getConfigurationInterval(date);
			String expectedName = time < 100_000_000_000L ? "Default" : "Strict";
			assertEquals(expectedName, interval.getConfigurationAtDate(date).getName());
			// get() fails the test if no "Lines of Code" threshold is found in group "Size" at
			// that date.
			assertEquals(time < 100_000_000_000L ? 300 : 100,
					interval.evaluateThresholdWithDefaultLogic("Lines of Code", "Size", date).get()
							.getThresholdYellow());
		}
	}

	/**
	 * Through the start, the option's valid shape (the first entry undated, the second dated) passes its validation,
	 * and evaluated it gives the first configuration before the second's date and the second after it.
	 */
	@Test
	void undatedFirstEntryValidatesAndEvaluates(@TempDir File dir) throws Exception {
		IndexServerStart start = new IndexServerStart();
		start.load(new File("examples/example.tsanalysisprofile"));
		start.load(new File("examples/example.tsproject"));
		start.load(new File("examples/example.tsthresholds"));
		File strict = new File(dir, "strict.tsthresholds");
		// Replacing the name yields a second configuration with the same thresholds but a distinct
		// name, so the checks below can tell by name alone which one applies.
		Files.writeString(strict.toPath(), Files.readString(new File("examples/example.tsthresholds").toPath())
				.replace("Example Thresholds", "Strict"));
		start.load(strict);
		ProjectInfo project = start.getIndexLayer().openProjectIndex().resolveProject(new PublicProjectId("example"));
		SchemaAwareStorageSystem projectStorage = start.getIndexLayer().openProjectStorageSystem(project.getInternalId());
		SchemaAwareStorageSystem globalStorage = start.getIndexLayer().openGlobalStorageSystem();
		// Exposes the resolved project's ids and the storage systems opened above, which the
		// option's validation receives.
		IStorageInfo storageInfo = new IStorageInfo() {

			@Override
			public InternalProjectId getInternalId() {
				return project.getInternalId();
			}

			@Override
			public PublicProjectId getPrimaryPublicId() {
				return project.getPrimaryPublicId();
			}

			@Override
			public SchemaAwareStorageSystem getProjectStorageSystem() {
				return projectStorage;
			}

			@Override
			public SchemaAwareStorageSystem getGlobalStorageSystem() {
				return globalStorage;
			}
		};
		ProjectThresholdConfigurationsOption option = new ProjectThresholdConfigurationsOption();
		// The first entry has no time values, and the second carries the same 100,000,000,000 ms
		// instant as the first test, so both tests expect the switch at the same point.
		option.thresholdConfigurationsWithTimeSpecification = new ArrayList<>(List.of(
				new MetricThresholdConfigurationWithTimeSpecification("Example Thresholds", null, null, null),
				new MetricThresholdConfigurationWithTimeSpecification("Strict", null, 100_000_000_000L, null)));

		// A null result from validate means the option raised no error.
		assertNull(option.validate(storageInfo, new InstanceConfiguration()));
		DatedMetricThresholdConfigurations configurations = DatedMetricThresholdConfigurations
				.createFromConfigurationsWithTimeSpecification(option.thresholdConfigurationsWithTimeSpecification,
						project.getInternalId(), projectStorage, globalStorage);
		// The same two probe times as in the first test, checked only by configuration name.
		for (long time : new long[] { 50_000_000_000L, 200_000_000_000L }) {
			Date date = new Date(time);
			assertEquals(time < 100_000_000_000L ? "Example Thresholds" : "Strict",
					configurations.getConfigurationInterval(date).getConfigurationAtDate(date).getName());
		}
	}
}
