/*
 * Declares one constant per project configuration format version, each supplying a migrate method
 * that rewrites the stored text of the prior format into its own. Versions 7 through 21 build an
 * XMLMigrator from version-specific migration objects and run it on the XML, version 22 turns the
 * XML into JSON, and version 23 edits the JSON text directly. The declaration order carries
 * meaning, because CURRENT_VERSION is taken as the last constant declared, so a new version must
 * be appended after all existing ones.
 */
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
import com.melnevo.index.migration.ProjectVersion7DefaultBranchMigration;
import com.melnevo.index.migration.ProjectVersion8DeleteDisableWorkItemAssiciationOptionMigration;
import com.melnevo.index.migration.ProjectVersion9EmptyDefaultBranchMigration;

import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;

/**
 * Enum representing the available project configuration versions and their migration paths
 * to the current one.
 */
public enum EProjectConfigurationVersion implements IJsonFileVersion<ProjectConfiguration> {
	/** Initial project configuration version */
	PROJECT_CONFIGURATION_VERSION_6 {
		// The earliest format has nothing older to convert from, so asking it to migrate is
		// treated as an error rather than returning the input.
		@Override
		public String migrate(String xml) throws MigrationException {
			throw new MigrationException("Can not migrate very first version!");
		}
	},
	/**
	 * Adds a default branch setting for four connector types; each migration object gets a
	 * connector name plus a second label string.
	 */
	PROJECT_CONFIGURATION_VERSION_7 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// The first string of each pair uses names such as TFS, Git and Gerrit, which later
			// versions also pass as their only argument.
			return new XMLMigrator(

					new ProjectVersion7DefaultBranchMigration("TFS", "Main branch"),

					new ProjectVersion7DefaultBranchMigration("Git", "Branch Name"),

					new ProjectVersion7DefaultBranchMigration("Gerrit", "Branch Name"),

					new ProjectVersion7DefaultBranchMigration("Artifactory", "Main Branch Name")

			).migrate(xml);
		}
	},
	/**
	 * A single migration with no arguments, so it is not tied to a particular connector name.
	 */
	PROJECT_CONFIGURATION_VERSION_8 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(
					new ProjectVersion8DeleteDisableWorkItemAssiciationOptionMigration()
			).migrate(xml);
		}
	},
	PROJECT_CONFIGURATION_VERSION_9 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// The same migration class runs once per listed name, so a connector type missing from
			// this list is left as it was.
			return new XMLMigrator(

					new ProjectVersion9EmptyDefaultBranchMigration("Artifactory"),
					new ProjectVersion9EmptyDefaultBranchMigration("File System"),
					new ProjectVersion9EmptyDefaultBranchMigration("Gerrit"),
					new ProjectVersion9EmptyDefaultBranchMigration("Git"),
					new ProjectVersion9EmptyDefaultBranchMigration("GitHub"),
					new ProjectVersion9EmptyDefaultBranchMigration("Multi-Version File System"),
					new ProjectVersion9EmptyDefaultBranchMigration("Subversion"),
					new ProjectVersion9EmptyDefaultBranchMigration("TFS")

			).migrate(xml);
		}
	},
	PROJECT_CONFIGURATION_VERSION_10 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Lists the same eight names as version 9, each given its own default text filter
			// migration instance.
			return new XMLMigrator(

					new ProjectVersion10DefaultTextFilterMigration("Artifactory"),
					new ProjectVersion10DefaultTextFilterMigration("File System"),
					new ProjectVersion10DefaultTextFilterMigration("Gerrit"),
					new ProjectVersion10DefaultTextFilterMigration("Git"),
					new ProjectVersion10DefaultTextFilterMigration("GitHub"),
					new ProjectVersion10DefaultTextFilterMigration("Multi-Version File System"),
					new ProjectVersion10DefaultTextFilterMigration("Subversion"),
					new ProjectVersion10DefaultTextFilterMigration("TFS")

			).migrate(xml);
		}
	},
	PROJECT_CONFIGURATION_VERSION_11 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Repeats the name list of version 10 with a different migration class, so it changes
			// the output of version 10 again.
			return new XMLMigrator(

					new ProjectVersion11DefaultTextFilterMigration("Artifactory"),
					new ProjectVersion11DefaultTextFilterMigration("File System"),
					new ProjectVersion11DefaultTextFilterMigration("Gerrit"),
					new ProjectVersion11DefaultTextFilterMigration("Git"),
					new ProjectVersion11DefaultTextFilterMigration("GitHub"),
					new ProjectVersion11DefaultTextFilterMigration("Multi-Version File System"),
					new ProjectVersion11DefaultTextFilterMigration("Subversion"),
					new ProjectVersion11DefaultTextFilterMigration("TFS")

			).migrate(xml);
		}
	},
	PROJECT_CONFIGURATION_VERSION_12 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Only the Git connector gets the object path migration here.
			return new XMLMigrator(new ProjectVersion12IncludeObjectPathsMigration("Git")).migrate(xml);
		}
	},
	PROJECT_CONFIGURATION_VERSION_13 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new ProjectVersion13TfsWorkItemTypoMigration()).migrate(xml);
		}
	},
	PROJECT_CONFIGURATION_VERSION_14 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new ProjectVersion14BitbucketConnectorBuildStatusOptionMigration()).migrate(xml);
		}
	},
	PROJECT_CONFIGURATION_VERSION_15 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new ProjectVersion15TfsConnectorRenameMigration()).migrate(xml);
		}
	},
	PROJECT_CONFIGURATION_VERSION_16 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new ProjectVersion16TfsWorkItemTrackerRenameMigration()).migrate(xml);
		}
	},
	PROJECT_CONFIGURATION_VERSION_17 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new ProjectVersion17GitLabConnectorDisableLineCommentsMigration()).migrate(xml);
		}
	},
	PROJECT_CONFIGURATION_VERSION_18 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new ProjectVersion18AzureBoardsRetryPolicyMigration()).migrate(xml);
		}
	},
	PROJECT_CONFIGURATION_VERSION_19 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new ProjectVersion19PartitionMappingMigration()).migrate(xml);
		}
	},
	PROJECT_CONFIGURATION_VERSION_20 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new ProjectVersion20DeleteNumberOfRefBatchesOptionMigration()).migrate(xml);
		}
	},
	PROJECT_CONFIGURATION_VERSION_21 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// The names here are issue tracker and commit message sources, not the repository
			// connector names used by versions 9 to 11.
			return new XMLMigrator(
					new ProjectVersion21IssueIDPatternMigration("Jira"),
					new ProjectVersion21IssueIDPatternMigration("Github"),
					new ProjectVersion21IssueIDPatternMigration("Azure DevOps Boards"),
					new ProjectVersion21IssueIDPatternMigration("Commit Message Issues"),
					new ProjectVersion21IssueIDPatternMigration("IBM RTC/Jazz")
			).migrate(xml);
		}
	},
	/**
	 * Marks the switch from XML to JSON; later constants work on the JSON text produced here.
	 */
	PROJECT_CONFIGURATION_VERSION_22 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// The parameter is still named xml, but everything returned from here on is JSON text.
			return XmlToJsonMigrator.migrate(xml);
		}
	},
	/**
	 * Declares no MigrationException, since a plain string replacement cannot fail.
	 */
	PROJECT_CONFIGURATION_VERSION_23 {
		@Override
		public String migrate(String xml) {
			// String.replace inserts the analysisGranularity block before every occurrence of the
			// quoted connectors key, so the new key lands next to it at the same level; input
			// without that key comes back unchanged.
			return xml.replace("\"connectors\"", "\"analysisGranularity\" : {\n" +
					"    \"ageBoundaries\" : [ '< 30 days ago', '< 90 days ago' ],\n" +
					"    \"branchConfigurations\" : [ {\n" +
					"      \"branchNamePattern\" : \"main|master|trunk|release.*\",\n" +
					"      \"periodicitySeconds\" : [ 0, 0, 0 ]\n" +
					"    }, {\n" +
					"      \"branchNamePattern\" : \".*\",\n" +
					"      \"periodicitySeconds\" : [ 0, 0, 0 ]\n" +
					"    } ]\n" +
					"  },\n" +
					"  \"connectors\"");
		}
	},
	/**
	 * Ends the constant list; a new version placed just above this line becomes CURRENT_VERSION.
	 */
	;

	/**
	 * Retrieves the current configuration version
	 */
	public static final EProjectConfigurationVersion CURRENT_VERSION = values()[values().length - 1];
}
