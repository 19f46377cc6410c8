/*
 * Exercises the project configuration migrations in two ways. The first test writes a version 22
 * file and loads it through IndexServerStart, after loading the example analysis profile the
 * project names. The second builds a version 25 JSON text with the connector helper and migrates
 * it in memory with MelnevoVersionContainer.fromJson up to CURRENT_VERSION, then compares each
 * connector's options as a name-to-value map read back by the options helper.
 */
package com.melnevo.index.configuration.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.IndexServerStart;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.shared.PublicProjectId;

/** Runs the migration chain of {@link EProjectConfigurationVersion} on project files of older versions. */
class EProjectConfigurationVersionTest {

	@TempDir
	File tempDir;

	/** A version 22 project (one public id, no analysis granularity) loads through the project file loader. */
	@Test
	void loadsOldestVersionProjectFile() throws Exception {
		IndexServerStart start = new IndexServerStart();
		// The project file refers to the profile "Example Java", which comes from this example
		// file, so it is loaded first.
		start.load(new File("examples/example.tsanalysisprofile"));
		File project = new File(tempDir, "old.tsproject");
		// Version 22 carries a single "publicId", while the version 25 text below uses a
		// "publicIds" list.
		Files.writeString(project.toPath(), "{\"version\": \"PROJECT_CONFIGURATION_VERSION_22\", \"content\": "
				+ "{\"name\": \"Old\", \"publicId\": \"old\", \"profile\": \"Example Java\", \"connectors\": []}}");

		assertEquals("Successfully loaded: " + project, start.load(project));
		// Resolving the public id "old" shows the migrated project was stored under the id from
		// the old file.
		assertTrue(start.getIndexLayer().openProjectIndex().tryResolveProject(new PublicProjectId("old")).isPresent());
	}

	/**
	 * Version 26 turns the voting options of repository connectors into merge request options (moved only while
	 * voting is on, else disabled), version 27 marks GitHub connectors for the server URL; issue trackers keep their
	 * options.
	 */
	@Test
	void migratesConnectorOptionsOfVersion25() throws Exception {
		// Four connectors in this order: Git with voting on, Git with voting off, GitHub with a
		// server URL, and Jira with voting on.
		String json = "{\"version\": \"PROJECT_CONFIGURATION_VERSION_25\", \"content\": {\"name\": \"P\", "
				+ "\"publicIds\": [\"p\"], \"profile\": \"Example Java\", \"connectors\": ["
				+ connector("Git", "Enable Voting", "true", "Enable Test Gap Badge for votes", "true",
						"Enable Detailed Line Comments", "true", "Enable Commit Alerts Comments", "false",
						"Enable Findings Badge for votes", "true")
				+ "," + connector("Git", "Enable Voting", "false", "Enable Test Gap Badge for votes", "true",
						"Enable Detailed Line Comments", "false")
				+ "," + connector("GitHub", "GitHub Server URL", "https://github.example.com")
				+ "," + connector("Jira", "Enable Voting", "true", "Issue Connector identifier", "jira") + "]}}";

		List<ConnectorConfiguration> connectors = MelnevoVersionContainer.fromJson(json, ProjectConfiguration.class,
				EProjectConfigurationVersion.CURRENT_VERSION, "project configuration").getConnectors();

		// Voting is on, so the test gap and findings badge values ("true") and commit alerts
		// ("false") move to the merge request options, two findings options are added as "true",
		// and none of the old option names remain.
		assertEquals(Map.of("Enable Test Gap integration for merge requests", "true",
				"Enable Commit Alerts for merge requests", "false", "Enable Findings integration for merge requests",
				"true", "Enable Voting for Findings", "true", "Enable Detailed Line Comments for Findings", "true"),
				options(connectors.get(0)));
		// Voting is off, so all three merge request options become "false" even though the test
		// gap badge was "true", and the detailed line comments option is gone.
		assertEquals(Map.of("Enable Test Gap integration for merge requests", "false",
				"Enable Commit Alerts for merge requests", "false", "Enable Findings integration for merge requests",
				"false"), options(connectors.get(1)));
		// The GitHub server URL value is replaced by the marker "github.url.backup".
		assertEquals(Map.of("GitHub Server URL", "github.url.backup"), options(connectors.get(2)));
		// The Jira issue tracker keeps its options unchanged, including "Enable Voting".
		assertEquals(Map.of("Enable Voting", "true", "Issue Connector identifier", "jira"),
				options(connectors.get(3)));
	}

	/**
	 * Options come as alternating name and value arguments; for example connector("Jira", "A",
	 * "1") gives {"type": "Jira", "options": {"A": "1"}}. An odd count throws on options[i + 1].
	 */
	private static String connector(String type, String... options) {
		StringBuilder json = new StringBuilder("{\"type\": \"" + type + "\", \"options\": {");
		for (int i = 0; i < options.length; i += 2) {
			// The comma separator is written only before the second and later pairs.
			json.append(i == 0 ? "" : ", ").append('"').append(options[i]).append("\": \"").append(options[i + 1])
					.append('"');
		}
		return json.append("}}").toString();
	}

	private static Map<String, String> options(ConnectorConfiguration connector) {
		// Map equality ignores order, so the sorted map only gathers every option name with its
		// value for comparison.
		Map<String, String> options = new TreeMap<>();
		connector.getOptionNames().forEach(name -> options.put(name, connector.getOptionValue(name)));
		return options;
	}
}
