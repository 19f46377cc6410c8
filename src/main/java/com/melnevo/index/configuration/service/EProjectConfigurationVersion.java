/*
 * Enumerates the saved versions of a project configuration file, and each constant carries a
 * migrate step that rewrites the file text of that version. Declaration order matters:
 * CURRENT_VERSION takes the last constant, so a new version must be appended at the end. Steps
 * either edit the text directly, round-trip it through typed unmigrated and migrated classes, or
 * hand it to a dedicated migration class. JsonSerializationException is rethrown as
 * MigrationException, so every step reports failures through the same checked exception.
 */
package com.melnevo.index.configuration.service;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.ProjectVersion25ConnectorIdentifierMigration;
import com.melnevo.index.migration.ProjectVersion26ConnectorMergeRequestMigration;
import com.melnevo.index.migration.ProjectVersion27GitHubConnectorMigration;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationMigrated;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationUnmigrated;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;

/**
 * Lists all known versions in which a {@link ProjectConfiguration} is saved as a
 * file.
 */
public enum EProjectConfigurationVersion implements IJsonFileVersion<ProjectConfiguration> {

	/** Version 22 of project configuration */
	PROJECT_CONFIGURATION_VERSION_22 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// No migration exists for the oldest version, and any call fails with an unchecked
			// exception rather than MigrationException.
			throw new UnsupportedOperationException();
		}
	},

	/** Version 23 of project configuration */
	PROJECT_CONFIGURATION_VERSION_23 {
		@Override
		public String migrate(String content) {
			// This is a plain string replacement, not JSON parsing: every occurrence of the quoted
			// key "connectors" gets the default analysisGranularity block inserted before it.
			// Content without that key comes back unchanged. The trailing text of the block
			// restores the "connectors" key after the insertion.
			return content.replace("\"connectors\"", """
					"analysisGranularity" : {
					    "ageBoundaries" : [ '< 30 days ago', '< 90 days ago' ],
					    "branchConfigurations" : [ {
					      "branchNamePattern" : "main|master|trunk|release.*",
					      "periodicitySeconds" : [ 0, 0, 0 ]
					    }, {
					      "branchNamePattern" : ".*",
					      "periodicitySeconds" : [ 0, 0, 0 ]
					    } ]
					  },
					  "connectors\"""");
		}
	},

	/**
	 * Version 24: {@link V89ProjectConfigurationUnmigrated} -> {@link V89ProjectConfigurationMigrated}
	 * 
	 * @see V89ProjectConfigurationMigrated
	 */
	PROJECT_CONFIGURATION_VERSION_24 {
		@Override
		public String migrate(String json) throws MigrationException {
			try {
				// Binding fails with JsonSerializationException if the text does not fit the
				// unmigrated class.
				V89ProjectConfigurationUnmigrated unmigrated = JsonUtils.deserializeFromJson(json,
						V89ProjectConfigurationUnmigrated.class);
				// The migrated object is built from the unmigrated one, and its serialized form
				// becomes the new file content.
				return JsonUtils.serializeToJSON(new V89ProjectConfigurationMigrated(unmigrated));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Migrates the connector identifiers.
	 */

	PROJECT_CONFIGURATION_VERSION_25 {
		@Override
		public String migrate(String json) throws MigrationException {
			try {
				// The delegate takes the raw JSON string and returns the rewritten string.
				return ProjectVersion25ConnectorIdentifierMigration.migrate(json);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Migrates the merge request settings of connectors.
	 */

	PROJECT_CONFIGURATION_VERSION_26 {
		@Override
		public String migrate(String json) throws MigrationException {
			try {
				return ProjectVersion26ConnectorMergeRequestMigration.migrate(json);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/** Migrates GitHub connectors. */
	PROJECT_CONFIGURATION_VERSION_27 {
		@Override
		public String migrate(String json) throws MigrationException {
			try {
				return ProjectVersion27GitHubConnectorMigration.migrate(json);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	};

	/** Always points to the last entry, which is the current version */
	public static final EProjectConfigurationVersion CURRENT_VERSION = values()[values().length - 1];
}
