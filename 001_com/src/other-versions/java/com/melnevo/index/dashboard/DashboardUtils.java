package com.melnevo.index.dashboard;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.EDashboardTemplateDescriptorVersion;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities to work with dashboards
 */
public class DashboardUtils {

	/** The name of a dashboard descriptor */
	public static final String DASHBOARD_DESCRIPTOR = "dashboard descriptor";

	/**
	 * Saves the passed dashboard template in the dashboards index.
	 *
	 * @param dashboardTemplateXML
	 *            The dashboard template XML descriptor of the template that shall be saved.
	 * @return The unique name of the saved dashboard.
	 */
	public static String saveDashboardTemplate(String dashboardTemplateXML,
			SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException, MigrationException {

		// The template is migrated from older versions up to the current one while it is parsed.
		DashboardTemplateDescriptor template = MelnevoVersionContainer
				.fromJson(dashboardTemplateXML,
						DashboardTemplateDescriptor.class,
						EDashboardTemplateDescriptorVersion.CURRENT_VERSION, DASHBOARD_DESCRIPTOR);
		String dashboardTemplateName = template.getQualifiedName();
		DashboardTemplateIndex index = schemaAwareStorageSystem.openGlobalIndex(DashboardTemplateIndex.class, null);
		// An existing template with the same qualified name is overwritten.
		index.setValue(dashboardTemplateName, template);

		return template.getQualifiedName();
	}

	/**
	 * Processes the {@code descriptor} of a Dashboard and extracts the names of all projects that are referenced in
	 * path parameters.
	 */
	public static Set<String> extractProjectNamesFromDashboard(JsonNode descriptor) {
		Set<String> projectNames = new HashSet<>();
		// Expects a "widgets" array; a descriptor without it throws a NullPointerException.
		for (JsonNode widget : descriptor.get("widgets")) {
			// A "path" parameter must have a "project" field, or get returns null and asText
			// fails.
			JsonUtils.getWithCapitalizedOrLowercaseKey(widget, "path").ifPresent(pathParameterValue ->
				projectNames.add(pathParameterValue.get("project").asText()));

			JsonUtils.getWithCapitalizedOrLowercaseKey(widget, "Additional paths").ifPresent(pathListParameterValue -> {
				for (JsonNode additionalPath : pathListParameterValue) {
					// Each additional path must contain a project key, in either casing, or get
					// throws.
					projectNames.add(JsonUtils.getWithCapitalizedOrLowercaseKey(additionalPath, "project").get().asText());
				}
			});

			JsonUtils.getWithCapitalizedOrLowercaseKey(widget, "Project").ifPresent(projectParameterValue -> {
				// A JSON null project is skipped; its text would otherwise be "null".
				if (!projectParameterValue.isNull()) {
					projectNames.add(projectParameterValue.asText());
				}
			});
		}
		// Empty project names, such as from an unset path, are dropped.
		projectNames.removeIf(StringUtils::isEmpty);
		return projectNames;
	}

	/** Stores a dashboard and updates its references to projects in the mapping index */
	public static void storeDashboardInIndexes(String qualifiedName, DashboardDescriptor descriptor,
			DashboardIndex dashboardIndex, ProjectDashboardsMappingIndex projectDashboardsMappingIndex,
			DashboardDescriptor oldDashboard)
			throws StorageException {
		// The dashboard is stored first; the mapping update that follows is not atomic with it.
		dashboardIndex.storeDashboard(qualifiedName, descriptor);

		// Old mappings are removed before the new ones are added, so projects still referenced end
		// up mapped again rather than lost.
		if (oldDashboard != null) {
			Set<String> projectsReferencedInOldDashboard = DashboardUtils.extractProjectNamesFromDashboard(oldDashboard.getDescriptor());
			projectDashboardsMappingIndex.removeMappings(qualifiedName, projectsReferencedInOldDashboard);
		}

		Set<String> projectsReferencedInNewDashboard = DashboardUtils.extractProjectNamesFromDashboard(descriptor.getDescriptor());
		projectDashboardsMappingIndex.addProjectDashboardMappings(qualifiedName, projectsReferencedInNewDashboard);
	}

	/** Removes the dashboard from related indexes */
	public static void removeDashboardFromIndexes(String qualifiedDashboardName,
			DashboardIndex dashboardIndex,
			ProjectDashboardsMappingIndex projectDashboardMappingIndex) throws StorageException {
		// Both indexes must be updated, or the mapping index keeps pointing at a removed
		// dashboard.
		dashboardIndex.removeDashboard(qualifiedDashboardName);
		projectDashboardMappingIndex.removeMappingsForDashboard(qualifiedDashboardName);
	}

}
