package com.melnevo.index.dashboard.templates;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.MigrateVersion95Dashboards;
import com.melnevo.core.migration.migrators.XmlToJsonMigrator;

/**
 * Lists all {@link DashboardTemplateDescriptor} file format versions and migrations between them.
 */
public enum EDashboardTemplateDescriptorVersion implements IJsonFileVersion<DashboardTemplateDescriptor> {

	/**
	 * The very first version of the templates.
	 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_7 {
		// As the first version, it has no predecessor format to migrate from, so migration always
		// fails.
		@Override
		public String migrate(String xml) throws MigrationException {
			throw new MigrationException("Can not migrate very first version!");
		}
	},

	/**
	 * XML to JSON process.
	 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_8 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Turns the XML of the previous version into JSON. Every later step works on JSON.
			return XmlToJsonMigrator.migrate(xml);
		}
	},

	/**
	 * New versions must be appended at the end, because the current version is taken from the
	 * declaration order.
	 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_9 {
		@Override
		public String migrate(String json) throws MigrationException {
			return MigrateVersion95Dashboards.migrateDescriptor(json);
		}
	};

	/** The version being used when writing files. */
	public static final EDashboardTemplateDescriptorVersion CURRENT_VERSION;

	static {
		EDashboardTemplateDescriptorVersion[] values = EDashboardTemplateDescriptorVersion.values();
		// The last declared constant is the current version. Reordering the constants changes
		// which format gets written.
		CURRENT_VERSION = values[values.length - 1];
	}

}
