/*
 * Calls the private static createProjects of BackupReader through reflection on a project
 * configuration parsed from version 26 JSON, after a GitHub application with its own server URL
 * has been stored as a server option. The check then reads the connector of that same
 * configuration object, so it shows that createProjects changes the configuration passed to it.
 */
package com.melnevo.index.backup.read;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.IndexServerStart;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.service.authentication.ESsoAuthenticatorType;

/** Tests the project creation of {@link BackupReader}. */
class BackupReaderTest {

	@TempDir
	File tempDir;

	/**
	 * A GitHub connector of a version 26 project gets the server URL of the imported GitHub application when the
	 * project is created (its creation then stops at the licence, which grants no GitHub connector).
	 */
	@Test
	void migratedGitHubConnectorGetsApplicationUrl() throws Exception {
		IndexServerStart start = new IndexServerStart();
		// The example profile must be loaded because the project refers to "Example Java".
		start.load(new File("examples/example.tsanalysisprofile"));
		IndexLayer indexLayer = start.getIndexLayer();
		GitHubApplicationDescription application = new GitHubApplicationDescription();
		application.serverUrl = "https://github.example.com";
		// The application is stored under the GitHub authenticator's option name with the instance
		// name "app".
		ServerOptionRegistry.getInstance().putOption("server", ESsoAuthenticatorType.GITHUB.getOptionName(), "app",
				application, indexLayer.openGlobalIndex(ServerOptionIndex.class));
		ProjectConfiguration configuration = MelnevoVersionContainer.fromJson(
				"{\"version\": \"PROJECT_CONFIGURATION_VERSION_26\", \"content\": {\"name\": \"P\", \"publicIds\": "
						+ "[\"p\"], \"profile\": \"Example Java\", \"connectors\": [{\"type\": \"GitHub\", \"options\": "
						+ "{\"GitHub Server URL\": \"https://old.example.com\"}}]}}",
				ProjectConfiguration.class, EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");

		BackupImportOptions options = new BackupImportOptions();
		// getDeclaredMethod needs the exact parameter types, and a static method is invoked with a
		// null receiver.
		Method createProjects = BackupReader.class.getDeclaredMethod("createProjects", List.class, IndexLayer.class,
				BackupReadingParameters.class, BackupImportStatus.class);
		createProjects.setAccessible(true);
		// The last two BackupReadingParameters arguments are null, as the project creation path
		// here gets by without them.
		createProjects.invoke(null, List.of(configuration), indexLayer,
				new BackupReadingParameters(options, indexLayer, tempDir, null, null), new BackupImportStatus(options));

		assertEquals("https://github.example.com",
				configuration.getConnectors().get(0).getOptionValue("GitHub Server URL"));
	}
}
