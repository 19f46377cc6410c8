/*
 * Writes a version 7 metric threshold file into a temporary directory, loads it through
 * IndexServerStart and reads the stored configuration back from the global
 * MetricThresholdConfigurationIndex. The loaded groups are flattened into "group:metric=subPath"
 * strings so the migrated sub paths of all thresholds are checked in one comparison.
 */
package com.melnevo.index.configuration.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.IndexServerStart;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;

/** Loads a metric threshold file of the oldest version through the loader of its extension. */
class EMetricThresholdConfigurationVersionTest {

	@TempDir
	File tempDir;

	/** Version 8 turns test sub paths into test execution paths; other sub paths and empty groups stay. */
	@Test
	void migratesTestSubPathsOfVersion7() throws Exception {
		File file = new File(tempDir, "old.tsthresholds");
		// The file has a group "empty" with no threshold list, and three thresholds: one under
		// "-test-/", one ordinary path and one without a sub path.
		Files.writeString(file.toPath(), "{\"version\": \"THRESHOLD_CONFIGURATION_VERSION_7\", \"content\": "
				+ "{\"name\": \"Old\", \"metricThresholdGroupList\": [{\"groupName\": \"empty\"}, {\"groupName\": \"g\", "
				+ "\"metricThresholdList\": [{\"metricName\": \"a\", \"subPath\": \"-test-/suite/T\"}, "
				+ "{\"metricName\": \"b\", \"subPath\": \"src/A.java\"}, {\"metricName\": \"c\"}]}]}}");
		IndexServerStart start = new IndexServerStart();

		// load returns a status message, so comparing it with the success text fails the test on
		// any other outcome.
		assertEquals("Successfully loaded: " + file, start.load(file));
		List<String> subPaths = new ArrayList<>();
		// "Old" names no base configurations, so reading it without loading a base still yields
		// all its groups.
		for (MetricThresholdGroup group : start.getIndexLayer().openGlobalIndex(MetricThresholdConfigurationIndex.class)
				.getConfigurationWithoutLoadingBaseConfiguration("Old").computeTransitiveMetricThresholdGroups()) {
			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				// String concatenation turns a missing sub path into the text "null".
				subPaths.add(group.getGroupName() + ":" + threshold.getMetricName() + "=" + threshold.getSubPath());
			}
		}
		// Order follows the file; the group "empty" adds no entry because it has no thresholds.
		assertEquals(List.of("g:a=-test-execution-/suite/T", "g:b=src/A.java", "g:c=null"), subPaths);
	}
}
