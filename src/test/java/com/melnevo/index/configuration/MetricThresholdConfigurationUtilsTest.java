package com.melnevo.index.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;

import com.melnevo.index.IndexServerStart;

/** Tests {@link MetricThresholdConfigurationUtils} through the start's thresholds loader. */
class MetricThresholdConfigurationUtilsTest {

	/**
	 * JUnit creates this directory for each test; it holds the threshold files.
	 */
	@TempDir
	File dir;

	/** A thresholds file of the current version, based on the given configurations. */
	private File thresholds(String name, String baseNames) throws IOException {
		// The suffix selects the thresholds loader; the file name only has to be unique within the
		// directory.
		File file = new File(dir, name + ".tsthresholds");
		// Base names are inserted verbatim, so callers pass quoted JSON strings, or nothing for an
		// empty list.
		Files.writeString(file.toPath(), "{\"version\": \"THRESHOLD_CONFIGURATION_VERSION_8\", \"content\": {\"name\": \""
				+ name + "\", \"baseConfigurationNames\": [" + baseNames + "], \"metricThresholdGroupList\": "
				+ "[{\"groupName\": \"Size\", \"metricThresholdList\": [{\"metricName\": \"Lines of Code\", "
				+ "\"yellow\": 300, \"red\": 500}]}]}}");
		return file;
	}

	/**
	 * A configuration whose base is not stored is invalid and not stored (validation comes before storing); once the
	 * base is stored, it loads.
	 */
	@Test
	void configurationIsValidatedAgainstItsBaseBeforeStoring() throws Exception {
		IndexServerStart start = new IndexServerStart();
		MetricThresholdConfigurationIndex index = start.getIndexLayer()
				.openGlobalIndex(MetricThresholdConfigurationIndex.class);

		// Loading fails while the base is unknown, and the message names the missing base.
		IOException error = assertThrows(IOException.class, () -> start.load(thresholds("Strict", "\"Base\"")));
		assertTrue(error.getMessage().contains("Configuration is invalid: Unknown base configuration Base"),
				error.getMessage());
		// The failed load left the index empty, so validation ran before anything was stored.
		assertTrue(index.getAllKeys().isEmpty());

		// The base has to be stored first; the same file that failed above now loads.
		start.load(thresholds("Base", ""));
		start.load(thresholds("Strict", "\"Base\""));
		// The stored configuration keeps its base names as given.
		assertEquals(List.of("Base"), index.getValue("Strict").getBaseConfigurationNames());
	}

	/** A configuration without a name is refused with the validation's error. */
	@Test
	void configurationWithoutNameIsRefused() throws Exception {
		File file = new File(dir, "nameless.tsthresholds");
		Files.writeString(file.toPath(), "{\"version\": \"THRESHOLD_CONFIGURATION_VERSION_8\", \"content\": "
				+ "{\"baseConfigurationNames\": [], \"metricThresholdGroupList\": []}}");
		IOException error = assertThrows(IOException.class, () -> new IndexServerStart().load(file));
		// The message must contain the validation's "has no name" text.
		assertTrue(error.getMessage().contains("has no name"), error.getMessage());
	}
}
