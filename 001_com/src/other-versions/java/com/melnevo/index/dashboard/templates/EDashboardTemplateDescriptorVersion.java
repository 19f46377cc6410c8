/*
 * Lists the version history of dashboard template descriptors, and CURRENT_VERSION is the last
 * declared constant, so new versions must be appended. VERSION_8 migrates content through
 * XmlToJsonMigrator.
 */
package com.melnevo.index.dashboard.templates;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.XmlToJsonMigrator;

/**
 * The version history for {@link DashboardTemplateDescriptor} objects.
 */
public enum EDashboardTemplateDescriptorVersion implements IJsonFileVersion<DashboardTemplateDescriptor> {

	/**
	 * The first version; its migrate always throws a MigrationException.
	 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_7 {

		@Override
		public String migrate(String content) throws MigrationException {
			throw new MigrationException("Can not migrate very first version!");
		}
	},

	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_8 {

		@Override
		public String migrate(String content) throws MigrationException {
			return XmlToJsonMigrator.migrate(content);
		}

	};

	/**
	 * The current version to use.
	 */
	public static final EDashboardTemplateDescriptorVersion CURRENT_VERSION = values()[values().length - 1];

}
