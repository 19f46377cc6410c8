package com.melnevo.index.dashboard;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.EDashboardTemplateDescriptorVersion;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods to deal with dashboards
 */
public class DashboardUtils {

	/** Readable name of a dashboard descriptor. */
	public static final String DASHBOARD_DESCRIPTOR = "dashboard descriptor";

	/**
	 * Saves the given dashboard template into the global dashboard template index and returns its qualified name.
	 */
	public static String saveDashboardTemplate(String templateXML, SchemaAwareStorageSystem schemaAwareStorageSystem)
			throws StorageException, MigrationException {
		// Older template versions are migrated up to the current version while reading.
		DashboardTemplateDescriptor templateDescriptor = MelnevoVersionContainer.fromJson(templateXML,
				DashboardTemplateDescriptor.class,
				EDashboardTemplateDescriptorVersion.CURRENT_VERSION,
				DASHBOARD_DESCRIPTOR);
		String qualifiedName = templateDescriptor.getQualifiedName();

		DashboardTemplateIndex dashboardTemplateIndex = schemaAwareStorageSystem
				.openGlobalIndex(DashboardTemplateIndex.class);
		dashboardTemplateIndex.setValue(qualifiedName, templateDescriptor);

		// Same value as qualifiedName, computed again from the descriptor.
		return templateDescriptor.getQualifiedName();
	}

	/**
	 * Extracts all projects that are referenced in a dashboard. This process depends on knowing how projects are
	 * configured in dashboard descriptors. This is the case for:
	 * <li>single: "path" : [{ "revision" : "HEAD", "project" : "X1 X2 X3" }]</li>
	 * <li>multi: "Additional paths" : [ { "revision" : "HEAD", "project" : "X4 X5 X6" } ]</li>
	 * <li>metric panel: "Project" : "X1 X2 X3"</li> <br/>
	 */
	public static Set<PublicProjectId> extractProjectNamesFromDashboard(JsonNode descriptor) {
		Set<PublicProjectId> projectIds = new HashSet<>();

		// Assumes the descriptor has a "widgets" array; a missing key gives null here and the loop
		// throws.
		for (JsonNode widget : descriptor.get("widgets")) {
			// A single path is a list of one entry, whose project node is converted.
			JsonUtils.getWithCapitalizedOrLowercaseKey(widget, "path")
					.flatMap(pathParameterValue -> convertToProjectId(pathParameterValue.path(0).get("project")))
					.ifPresent(projectIds::add);

			JsonUtils.getWithCapitalizedOrLowercaseKey(widget, "Additional paths")
					.ifPresent(pathListParameterValue -> {
						for (JsonNode additionalPath : pathListParameterValue) {
							JsonUtils.getWithCapitalizedOrLowercaseKey(additionalPath, "project")
									.flatMap(DashboardUtils::convertToProjectId)
									.ifPresent(projectIds::add);
						}
					});

			// Both capitalizations are tried, so "Project" and "project" keys on a widget are both
			// found.
			JsonUtils.getWithCapitalizedOrLowercaseKey(widget, "Project")
					.flatMap(DashboardUtils::convertToProjectId)
					.ifPresent(projectIds::add);
		}

		return projectIds;
	}

	private static Optional<PublicProjectId> convertToProjectId(JsonNode projectId) {
		// Java null means the key is absent, while isNull means an explicit JSON null; both are
		// skipped.
		if (projectId == null) {
			return Optional.empty();
		}
		if (projectId.isNull()) {
			return Optional.empty();
		}
		String projectIdAsText = projectId.asText();
		// Empty text, for example from non-scalar nodes, produces no project ID.
		if (StringUtils.isEmpty(projectIdAsText)) {
			return Optional.empty();
		}
		return Optional.of(new PublicProjectId(projectIdAsText));
	}

	/**
	 * Stores a dashboard in the index and creates respective mapping entries.
	 *
	 * @param qualifiedName                    the qualified name of the dashboard to store.
	 * @param descriptor                       the dashboard to store.
	 * @param dashboardIndex                   the dashboard index to store the dashboard to.
	 * @param projectDashboardsMappingIndex    the mapping index into which the project dashboard mappings shall be
	 *                                         added.
	 * @param expectedExistingDashboardForRead if present: the dashboard we expect to replace. This is supplied to zero
	 *                                         out any project mappings that are no longer in use after the descriptor
	 *                                         is replaced.
	 */
	public static void storeDashboardInIndexes(String qualifiedName, DashboardDescriptor descriptor,
			DashboardIndex dashboardIndex, ProjectDashboardsMappingIndex projectDashboardsMappingIndex,
			DashboardDescriptor expectedExistingDashboardForRead) throws StorageException {
		if (expectedExistingDashboardForRead != null) {
			// Old mappings are removed before the new ones are added, so projects no longer
			// referenced lose their mapping while shared ones are restored.
			Set<PublicProjectId> projectsReferencedInOldDashboard = extractProjectNamesFromDashboard(
					expectedExistingDashboardForRead.getDescriptor());
			projectDashboardsMappingIndex.removeMappings(expectedExistingDashboardForRead.getQualifiedName(),
					projectsReferencedInOldDashboard);
			// Removes the old entry under its own qualified name, which handles a rename to a new
			// qualifiedName.
			dashboardIndex.removeDashboard(expectedExistingDashboardForRead.getQualifiedName());
		}

		dashboardIndex.storeDashboard(qualifiedName, descriptor);
		Set<PublicProjectId> projectsReferencedInNewDashboard = extractProjectNamesFromDashboard(descriptor
				.getDescriptor());
		projectDashboardsMappingIndex.addProjectDashboardMappings(qualifiedName, projectsReferencedInNewDashboard);
	}

	/** Removes a dashboard from all relevant indexes. */
	public static void removeDashboardFromIndexes(String qualifiedDashboardName, DashboardIndex dashboardIndex,
			ProjectDashboardsMappingIndex projectDashboardMappingIndex) throws StorageException {
		// Removes the dashboard first, then its project mappings.
		dashboardIndex.removeDashboard(qualifiedDashboardName);
		projectDashboardMappingIndex.removeMappingsForDashboard(qualifiedDashboardName);
	}
}
