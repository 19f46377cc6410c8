/*
 * Lists the dashboard descriptor format versions in declaration order, each constant carrying the
 * migration step tied to that version. The steps up to version 20 rewrite XML descriptor text,
 * version 21 converts XML to JSON, and the later steps take JSON. The position of a constant
 * therefore marks its place in the version sequence.
 */
package com.melnevo.index.dashboard;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.migrators.MigrateVersion46Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion73Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion74Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion95Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion96Dashboards;
import com.melnevo.core.migration.migrators.XmlToJsonMigrator;

@SuppressWarnings("nls")
public enum EDashboardDescriptorVersion implements IJsonFileVersion<DashboardDescriptor> {

	/**
	 * The earliest version has no predecessor to migrate from, so its migrate always throws.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_17 {
		@Override
		public String migrate(String xml) throws MigrationException {
			throw new MigrationException("Can not migrate very first version!");
		}
	},

	DASHBOARD_DESCRIPTOR_VERSION_18 {
		@Override
		public String migrate(String xml) {
			return MigrateVersion46Dashboards.replaceParameterNames(xml);
		}
	},

	DASHBOARD_DESCRIPTOR_VERSION_19 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return DashboardMigratorBase.migrateJsonInDescriptorXml(xml,
					MigrateVersion73Dashboards::repairAdditionalPathsParameter);
		}
	},

	DASHBOARD_DESCRIPTOR_VERSION_20 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return DashboardMigratorBase.migrateJsonInDescriptorXml(xml,
					MigrateVersion74Dashboards::removeHideFindingsCreatedBeforeStartParameter);
		}
	},

	DASHBOARD_DESCRIPTOR_VERSION_21 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// From this step on, descriptors are JSON, which is why the later steps name their
			// parameter json.
			return XmlToJsonMigrator.migrate(xml);
		}
	},

	DASHBOARD_DESCRIPTOR_VERSION_22 {
		@Override
		public String migrate(String json) throws MigrationException {
			return MigrateVersion95Dashboards.migrateDescriptor(json);
		}
	},

	DASHBOARD_DESCRIPTOR_VERSION_23 {
		@Override
		public String migrate(String json) throws MigrationException {
			return MigrateVersion96Dashboards.migrateDescriptor(json);
		}
	};

	/**
	 * Taken from the last declared constant, so a new version must be appended at the end to
	 * become current.
	 */
	public static final EDashboardDescriptorVersion CURRENT_VERSION = values()[values().length - 1];

}
