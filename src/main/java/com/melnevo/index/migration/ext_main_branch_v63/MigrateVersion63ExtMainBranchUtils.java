/*
 * Works out the single default branch name of a project during a migration, by reading each
 * repository connector's configuration and falling back to a fixed name per connector type when
 * none is set. determineDefaultBranch fetches the ProjectConfiguration from the migration context,
 * collects the names produced by getDefaultBranchName into a set, and expects at most one distinct
 * name across all connectors.
 */
package com.melnevo.index.migration.ext_main_branch_v63;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.migration.IStorageMigrator;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for determining the default branch name of a project from its connector configurations.
 */
class MigrateVersion63ExtMainBranchUtils {

	static final String EXT_MAIN_BRANCH = "##ext-main-branch##";

	static Optional<String> determineDefaultBranch(IStorageMigrator.MigrationContext migrationContext) {
		ProjectConfiguration projectConfiguration = migrationContext
				.get(ProjectConfiguration.class);

		// A set, so two connectors that both yield "master" count as one choice; only differing
		// names, such as "master" and "trunk", reach the assertion below.
		Set<String> definedDefaultBranches = new HashSet<>();
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			getDefaultBranchName(connector).ifPresent(definedDefaultBranches::add);
		}

		if (definedDefaultBranches.isEmpty()) {
			return Optional.empty();
		} else if (definedDefaultBranches.size() > 1) {
			CCSMAssert.fail("Unable to determine default branch for project " + projectConfiguration.getInternalId()
					+ ". Expected a single choice but got the following branches: " + definedDefaultBranches);
		}

		return Optional.of(definedDefaultBranches.iterator().next());
	}

	private static ERepositoryConnector determineConnectorEnum(String connectorTypeInVersion63) {
		for (ERepositoryConnector value : ERepositoryConnector.values()) {
			if (value.getReadableName().equals(connectorTypeInVersion63)) {
				return value;
			}
		}
		// Connector types that match no ERepositoryConnector readable name give null, which
		// getDefaultBranchName turns into an empty result, so those connectors add no branch.
		return null;
	}

	private static Optional<String> getDefaultBranchName(ConnectorConfiguration connector) {
		ERepositoryConnector connectorEnum = determineConnectorEnum(connector.getType());

		if (connectorEnum == null) {
			return Optional.empty();
		}

		String defaultBranchNameInVersion63 = connector.getOptionValue("Default branch name");
		// Boolean.valueOf is true only for the text "true" in any letter case; an absent option
		// (null) reads as false.
		boolean branchingWasEnabled = Boolean.valueOf(connector.getOptionValue("Enable branch analysis"));

		// An unset or empty name is accepted only when branch analysis was off; the connector then
		// gets its type's fixed name, so an SVN connector yields "trunk" and a GitHub connector
		// "master".
		if (StringUtils.isEmpty(defaultBranchNameInVersion63)) {
			CCSMAssert.isFalse(branchingWasEnabled,
					"No default branch configured but branching is enabled.");
			return Optional.of(getDefaultBranchNameForUnBranchedMode(connectorEnum));
		}

		CCSMAssert.isNotEmpty(defaultBranchNameInVersion63, "Default branch name can't be empty.");
		return Optional.of(defaultBranchNameInVersion63);
	}

	private static String getDefaultBranchNameForUnBranchedMode(ERepositoryConnector connectorEnum) {
		switch (connectorEnum) {
		case TFS:
			return "main";

		case GIT:
		case GITHUB:
		case GITLAB:
		case BITBUCKET:
		case BITBUCKET_SERVER:
		case GERRIT:
			return "master";

		case SVN:
			return "trunk";

		case FILE_SYSTEM:
		case MULTI_VERSION_FILE_SYSTEM:
			return "default";

		case ARTIFACTORY:
			return "master";

		default:
			CCSMAssert.fail("Unable to determine default branch for connector: " + connectorEnum);
			return null;
		}
	}
}
