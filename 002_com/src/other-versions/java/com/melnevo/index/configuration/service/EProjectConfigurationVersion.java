package com.melnevo.index.configuration.service;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.XMLMigrator;
import com.melnevo.core.migration.migrators.XmlToJsonMigrator;
import com.melnevo.index.migration.ProjectVersion10DefaultTextFilterMigration;
import com.melnevo.index.migration.ProjectVersion11DefaultTextFilterMigration;
import com.melnevo.index.migration.ProjectVersion12IncludeObjectPathsMigration;
import com.melnevo.index.migration.ProjectVersion13TfsWorkItemTypoMigration;
import com.melnevo.index.migration.ProjectVersion14BitbucketConnectorBuildStatusOptionMigration;
import com.melnevo.index.migration.ProjectVersion15TfsConnectorRenameMigration;
import com.melnevo.index.migration.ProjectVersion16TfsWorkItemTrackerRenameMigration;
import com.melnevo.index.migration.ProjectVersion17GitLabConnectorDisableLineCommentsMigration;
import com.melnevo.index.migration.ProjectVersion18AzureBoardsRetryPolicyMigration;
import com.melnevo.index.migration.ProjectVersion19PartitionMappingMigration;
import com.melnevo.index.migration.ProjectVersion20DeleteNumberOfRefBatchesOptionMigration;
import com.melnevo.index.migration.ProjectVersion21IssueIDPatternMigration;
import com.melnevo.index.migration.ProjectVersion25ConnectorIdentifierMigration;
import com.melnevo.index.migration.ProjectVersion7DefaultBranchMigration;
import com.melnevo.index.migration.ProjectVersion8DeleteDisableWorkItemAssiciationOptionMigration;
import com.melnevo.index.migration.ProjectVersion9EmptyDefaultBranchMigration;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationMigrated;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationUnmigrated;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;

/**
 * Enumeration of all project configuration versions. Each enum constant contains the information how
 * to migrate from the previous version to its version.
 * <p>
 * Additionally, {@link #CURRENT_VERSION} contains the current version identifier, which always points
 * to the last declared enum constant.
 */
public enum EProjectConfigurationVersion implements IJsonFileVersion<ProjectConfiguration> {
	/**
	 * The very first version, which cannot be migrated to.
	 */
	PROJECT_CONFIGURATION_VERSION_6 {
		// Version 6 is the starting point, so nothing can migrate into it.
		@Override
		public String migrate(String xml) throws MigrationException {
			throw new MigrationException("Can not migrate very first version!");
		}
	},

	/**
	 * Contains the migration steps from {@code PROJECT_CONFIGURATION_VERSION_6} to {@code PROJECT_CONFIGURATION_VERSION_7}:
	 * <p>
	 * We added the element 'defaultBranch' as a mandatory child of root element 'project'.
	 */
	PROJECT_CONFIGURATION_VERSION_7 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Each connector type gets its own migration with the option label naming its branch,
			// e.g. "Branch Name" for Git but "Main branch" for TFS.
			return new XMLMigrator(
					new ProjectVersion7DefaultBranchMigration("TFS", "Main branch"),
					new ProjectVersion7DefaultBranchMigration("Git", "Branch Name"),
					new ProjectVersion7DefaultBranchMigration("Gerrit", "Branch Name"),
					new ProjectVersion7DefaultBranchMigration("Artifactory", "Main Branch Name")).migrate(xml);
		}
	},

	/**
	 * Contains the migration steps from {@code PROJECT_CONFIGURATION_VERSION_7} to {@code PROJECT_CONFIGURATION_VERSION_8}:
	 * <p>
	 * Removes the option to disable work item associations from the configuration.
	 */
	PROJECT_CONFIGURATION_VERSION_8 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(
					new ProjectVersion8DeleteDisableWorkItemAssiciationOptionMigration()).migrate(xml);
		}
	},

	/**
	 * Contains the migration steps from {@code PROJECT_CONFIGURATION_VERSION_8} to {@code PROJECT_CONFIGURATION_VERSION_9}:
	 * The {@code defaultBranch} tag content has changed from mandatory field to optional field.
	 */
	PROJECT_CONFIGURATION_VERSION_9 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// The same migration is applied once per listed connector type; a connector type left
			// out of this list is not migrated.
			return new XMLMigrator(
					new ProjectVersion9EmptyDefaultBranchMigration("Artifactory"),
					new ProjectVersion9EmptyDefaultBranchMigration("File System"),
					new ProjectVersion9EmptyDefaultBranchMigration("Gerrit"),
					new ProjectVersion9EmptyDefaultBranchMigration("Git"),
					new ProjectVersion9EmptyDefaultBranchMigration("GitHub"),
					new ProjectVersion9EmptyDefaultBranchMigration("Multi-Version File System"),
					new ProjectVersion9EmptyDefaultBranchMigration("Subversion"),
					new ProjectVersion9EmptyDefaultBranchMigration("TFS")).migrate(xml);
		}
	},

	/**
	 * Contains the migration steps from {@code PROJECT_CONFIGURATION_VERSION_9} to {@code PROJECT_CONFIGURATION_VERSION_10}:
	 * TextFilters can now be named.
	 */
	PROJECT_CONFIGURATION_VERSION_10 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Applied once per listed connector type, with the same list as the version 9 step.
			return new XMLMigrator(
					new ProjectVersion10DefaultTextFilterMigration("Artifactory"),
					new ProjectVersion10DefaultTextFilterMigration("File System"),
					new ProjectVersion10DefaultTextFilterMigration("Gerrit"),
					new ProjectVersion10DefaultTextFilterMigration("Git"),
					new ProjectVersion10DefaultTextFilterMigration("GitHub"),
					new ProjectVersion10DefaultTextFilterMigration("Multi-Version File System"),
					new ProjectVersion10DefaultTextFilterMigration("Subversion"),
					new ProjectVersion10DefaultTextFilterMigration("TFS")).migrate(xml);
		}
	},

	/**
	 * Contains the migration steps from {@code PROJECT_CONFIGURATION_VERSION_10} to {@code PROJECT_CONFIGURATION_VERSION_11}:
	 * TextFilter#name is no longer mandatory.
	 */
	PROJECT_CONFIGURATION_VERSION_11 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Same connector list as the previous two steps; connectors outside it are left
			// unchanged.
			return new XMLMigrator(
					new ProjectVersion11DefaultTextFilterMigration("Artifactory"),
					new ProjectVersion11DefaultTextFilterMigration("File System"),
					new ProjectVersion11DefaultTextFilterMigration("Gerrit"),
					new ProjectVersion11DefaultTextFilterMigration("Git"),
					new ProjectVersion11DefaultTextFilterMigration("GitHub"),
					new ProjectVersion11DefaultTextFilterMigration("Multi-Version File System"),
					new ProjectVersion11DefaultTextFilterMigration("Subversion"),
					new ProjectVersion11DefaultTextFilterMigration("TFS")).migrate(xml);
		}
	},

	/**
	 * Migrate from PROJECT_CONFIGURATION_VERSION_11 to PROJECT_CONFIGURATION_VERSION_12.
	 */
	PROJECT_CONFIGURATION_VERSION_12 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Only Git connectors are affected by this step.
			return new XMLMigrator(
					new ProjectVersion12IncludeObjectPathsMigration("Git")).migrate(xml);
		}
	},

	/**
	 * Migrate from {@code PROJECT_CONFIGURATION_VERSION_12} to {@code PROJECT_CONFIGURATION_VERSION_13}.
	 */
	PROJECT_CONFIGURATION_VERSION_13 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(
					new ProjectVersion13TfsWorkItemTypoMigration()).migrate(xml);
		}
	},

	/**
	 * Migrate from {@code PROJECT_CONFIGURATION_VERSION_13} to {@code PROJECT_CONFIGURATION_VERSION_14}.
	 */
	PROJECT_CONFIGURATION_VERSION_14 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(
					new ProjectVersion14BitbucketConnectorBuildStatusOptionMigration()).migrate(xml);
		}
	},

	/**
	 * Renames the TFS connector.
	 * Migrate from {@code PROJECT_CONFIGURATION_VERSION_14} to {@code PROJECT_CONFIGURATION_VERSION_15}.
	 */
	PROJECT_CONFIGURATION_VERSION_15 {

		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(
					new ProjectVersion15TfsConnectorRenameMigration()).migrate(xml);
		}
	},

	/**
	 * Renames the TFS work item tracker connector.
	 * Migrate from {@code PROJECT_CONFIGURATION_VERSION_15} to {@code PROJECT_CONFIGURATION_VERSION_16}.
	 */
	PROJECT_CONFIGURATION_VERSION_16 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(
					new ProjectVersion16TfsWorkItemTrackerRenameMigration()).migrate(xml);
		}
	},

	/**
	 * Disables line comments in the GitLab connector.
	 * Migrate from {@code PROJECT_CONFIGURATION_VERSION_16} to {@code PROJECT_CONFIGURATION_VERSION_17}.
	 */
	PROJECT_CONFIGURATION_VERSION_17 {

		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(
					new ProjectVersion17GitLabConnectorDisableLineCommentsMigration()).migrate(xml);
		}
	},

	/**
	 * Migrates the Azure DevOps Boards retry policy option.
	 * Migrate from {@code PROJECT_CONFIGURATION_VERSION_17} to {@code PROJECT_CONFIGURATION_VERSION_18}.
	 */
	PROJECT_CONFIGURATION_VERSION_18 {

		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(
					new ProjectVersion18AzureBoardsRetryPolicyMigration()).migrate(xml);
		}
	},

	/**
	 * Adding the possibility to map repositories and directories to partitions.
	 */
	PROJECT_CONFIGURATION_VERSION_19 {

		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new ProjectVersion19PartitionMappingMigration())
					.migrate(xml);
		}
	},

	/**
	 * Deletes the number of refs batches option.
	 * Migrate from {@code PROJECT_CONFIGURATION_VERSION_19} to {@code PROJECT_CONFIGURATION_VERSION_20}.
	 */
	PROJECT_CONFIGURATION_VERSION_20 {

		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(
					new ProjectVersion20DeleteNumberOfRefBatchesOptionMigration()).migrate(xml);
		}
	},

	/**
	 * Adapts the issueIdPattern for any connectors which use it in the configuration.
	 * Migrate from {@code PROJECT_CONFIGURATION_VERSION_20} to {@code PROJECT_CONFIGURATION_VERSION_21}.
	 */
	PROJECT_CONFIGURATION_VERSION_21 {

		@Override
		public String migrate(String xml) throws MigrationException {
			// The names passed are the connector names used in the XML tags.
			return new XMLMigrator(
					// Only the xml tags have the tool names at this point, not the actual pattern.
					new ProjectVersion21IssueIDPatternMigration("Jira"),
					new ProjectVersion21IssueIDPatternMigration("Github"),
					new ProjectVersion21IssueIDPatternMigration("Azure DevOps Boards"),
					new ProjectVersion21IssueIDPatternMigration("Commit Message Issues"),
					new ProjectVersion21IssueIDPatternMigration("IBM RTC/Jazz")).migrate(xml);
		}
	},

	/**
	 * Converts the project configuration from XML to JSON.
	 * Migrate from {@code PROJECT_CONFIGURATION_VERSION_21} to {@code PROJECT_CONFIGURATION_VERSION_22}.
	 */
	PROJECT_CONFIGURATION_VERSION_22 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Last XML-based step: from here on each migrate receives and returns JSON instead of
			// XML.
			return XmlToJsonMigrator.migrate(xml);
		}
	},

	/**
	 * Introduces the {@code analysisGranularity} block to the root of the configuration.
	 * Migrate from {@code PROJECT_CONFIGURATION_VERSION_22} to {@code PROJECT_CONFIGURATION_VERSION_23}.
	 */
	PROJECT_CONFIGURATION_VERSION_23 {
		@Override
		public String migrate(String json) {
			// Default granularity: two age boundaries and two branch patterns, the first for main,
			// master, trunk and release branches and the catch-all ".*" second; each has three
			// periodicity values, matching the three ranges formed by two boundaries.
			return json.replace("\"connectors\"", "\"analysisGranularity\" : {\n"
					+
					"    \"ageBoundaries\" : [ '< 30 days ago', '< 90 days ago' ],\n"
					+
					"    \"branchConfigurations\" : [ {\n"
					+
					"      \"branchNamePattern\" : \"main|master|trunk|release.*\",\n"
					+
					"      \"periodicitySeconds\" : [ 0, 0, 0 ]\n"
					+
					"    }, {\n"
					+
					"      \"branchNamePattern\" : \".*\",\n"
					+
					"      \"periodicitySeconds\" : [ 0, 0, 0 ]\n"
					+
					"    } ]\n"
					+
					"  },\n"
					+
					"  \"connectors\"");
		}
	},

	/**
	 * Converts the configuration via {@link V89ProjectConfigurationMigrated}.
	 * Migrate from {@code PROJECT_CONFIGURATION_VERSION_23} to {@code PROJECT_CONFIGURATION_VERSION_24}.
	 */
	PROJECT_CONFIGURATION_VERSION_24 {
		@Override
		public String migrate(String json) throws MigrationException {
			try {
				// Reads the JSON into the unmigrated shape and writes it back in the migrated
				// shape, so fields unknown to the unmigrated class may be lost.
				V89ProjectConfigurationUnmigrated unmigrated = JsonUtils.deserializeFromJson(
						json,
						V89ProjectConfigurationUnmigrated.class
				);
				return JsonUtils.serializeToJSON(new V89ProjectConfigurationMigrated(unmigrated));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},


	/**
	 * The connectors with possible duplicates get additional connectorIdentifier attributes.
	 * Migrate from {@code PROJECT_CONFIGURATION_VERSION_24} to {@code PROJECT_CONFIGURATION_VERSION_25}.
	 */
	PROJECT_CONFIGURATION_VERSION_25 {
		@Override
		public String migrate(String json) throws MigrationException {
			try {
				return ProjectVersion25ConnectorIdentifierMigration.migrate(json);
			} catch (JsonSerializationException e) {
				// Wrapped the same way as in the previous version so all steps share one exception
				// type.
				throw new MigrationException(e);
			}
		}
	},
	/**
	 * New versions must be appended just before this semicolon, because CURRENT_VERSION takes the
	 * last constant and each constant describes the migration from its predecessor.
	 */
	;

	/** The latest version of the configuration schema. */
	public static final EProjectConfigurationVersion CURRENT_VERSION = EProjectConfigurationVersion.values()[EProjectConfigurationVersion.values().length - 1];
}
