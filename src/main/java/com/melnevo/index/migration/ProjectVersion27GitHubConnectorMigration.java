/*
 * Marks GitHub connector URLs during a JSON migration and fills them in later from server options.
 * migrate sets the "GitHub Server URL" option of every GitHub repository connector and app-based
 * GitHub issue tracker to URL_PLACEHOLDER, overwriting any value already there.
 * replacePlaceHolderWithURL must run afterwards on the loaded project configuration. It swaps the
 * placeholder for the server URL of the first GitHub application registered under the GitHub SSO
 * option; if none is registered, the placeholder remains.
 */
package com.melnevo.index.migration;

import com.google.common.collect.Lists;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;

import java.util.List;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.ESsoAuthenticatorType;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class ProjectVersion27GitHubConnectorMigration {

	/**
	 * Sentinel value: later only options exactly equal to it are replaced, so both methods depend
	 * on this one constant.
	 */
	public static final String URL_PLACEHOLDER = "github.url.backup";

	/**
	 * Returns the project configuration json after migration.
	 */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder projectConfigurationHolder = JsonUtils.deserializeFromJson(
				json,
				ProjectConfigurationHolder.class
		);

		for (ConnectorConfiguration config : projectConfigurationHolder.connectors) {
			// The connector type is compared with the readable names of both GitHub connector
			// kinds.
			if(Lists.newArrayList(
					ERepositoryConnector.GITHUB.getReadableName(),
					EIssueTracker.GITHUB_APP_BASED.getReadableName()
			).contains(config.getType())) {
				config.setOptionValue("GitHub Server URL", URL_PLACEHOLDER);
			}
		}
		return JsonUtils.serializeToJSON(projectConfigurationHolder);
	}

	/**
	 * Replaces the URL placeholder in the GitHub connectors with the server URL of the first configured GitHub
	 * application. Does nothing if no GitHub application is configured.
	 */
	public static void replacePlaceHolderWithURL(ServerOptionIndex serverOptionIndex, ProjectConfiguration projectConfiguration) throws StorageException {
		// Load the github server URL from registry
		ServerOptionRegistry serverRegistry = ServerOptionRegistry.getInstance();

		List<GitHubApplicationDescription> applicationDescriptions = CollectionUtils.map(
				serverRegistry.getServerMultiOptionAll(ESsoAuthenticatorType.GITHUB.getOptionName(), serverOptionIndex).values(),
				appDescription -> (GitHubApplicationDescription) appDescription
		);

		if(applicationDescriptions.isEmpty()) {
			return;
		}

		// With several applications, only the first in the order of the registry's returned values
		// is used.
		GitHubApplicationDescription applicationDescription = applicationDescriptions.get(0);

		// replace the URL placeholder in the connectors
		List<ConnectorConfiguration> configurations = projectConfiguration.getConnectorsByName(EIssueTracker.GITHUB_APP_BASED.getReadableName());
		configurations.addAll(projectConfiguration.getConnectorsByName(ERepositoryConnector.GITHUB.getReadableName()));

		for( ConnectorConfiguration config : configurations) {
			// The exact comparison leaves URLs that already differ from the placeholder untouched.
			if(URL_PLACEHOLDER.equals(config.getOptionValue("GitHub Server URL"))) {
				config.setOptionValue("GitHub Server URL", applicationDescription.serverUrl);
			}
		}
	}
}
