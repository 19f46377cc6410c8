package com.melnevo.index.dashboard;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.migrators.MigrateVersion46Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion73Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion74Dashboards;
import com.melnevo.core.migration.migrators.XmlToJsonMigrator;

/**
 * A version to describe the version of the serialized JSON descriptions of dashboards.
 */
public enum EDashboardDescriptorVersion implements IJsonFileVersion<DashboardDescriptor> {
	/** The first version */
	DASHBOARD_DESCRIPTOR_VERSION_17 {

		// The first version has no predecessor, so migrating into it always fails.
		@Override
		public String migrate(String inputJSON) throws MigrationException {
			throw new MigrationException("Can not migrate very first version!");
		}
	},

	/**
	 * Implements the migrator of version 46 dashboards
	 */
	DASHBOARD_DESCRIPTOR_VERSION_18 {

		@Override
		public String migrate(String inputXML) {
			return MigrateVersion46Dashboards.replaceParameterNames(inputXML);
		}
	},

	/** Repair broken "additional_paths" parameter. */
	DASHBOARD_DESCRIPTOR_VERSION_19 {
		@Override
		public String migrate(String inputXML) throws MigrationException {
			// This step and the next edit only the JSON embedded in the XML descriptor.
			return DashboardMigratorBase.migrateJsonInDescriptorXml(inputXML, json -> {
				MigrateVersion73Dashboards.repairAdditionalPathsParameter(json);
			});
		}
	},

	/** Remove HideFindingsCreatedBeforeStart parameter that is no longer supported. */
	DASHBOARD_DESCRIPTOR_VERSION_20 {
		@Override
		public String migrate(String inputXML) throws MigrationException {
			return DashboardMigratorBase.migrateJsonInDescriptorXml(inputXML, json -> {
				MigrateVersion74Dashboards.removeHideFindingsCreatedBeforeStartParameter(json);
			});
		}
	},

	/** The current transition version from which we migrate to JSON. */
	DASHBOARD_DESCRIPTOR_VERSION_21 {
		@Override
		public String migrate(String inputXML) throws MigrationException {
			// Converts the XML descriptor into the JSON form.
			return XmlToJsonMigrator.migrate(inputXML);
		}
	};

	/** Specifies the current dashboard version */
	public static final EDashboardDescriptorVersion CURRENT_VERSION = EDashboardDescriptorVersion.values()[EDashboardDescriptorVersion
			.values().length - 1];
}
