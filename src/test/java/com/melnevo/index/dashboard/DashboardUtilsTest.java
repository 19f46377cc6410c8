/*
 * Builds a DashboardDescriptor with owner, name and a widget JSON, stores it through
 * DashboardUtils.storeDashboardInIndexes into in-memory dashboard and mapping indexes, and asks
 * the mapping index which dashboards each public project id belongs to. The second test stores the
 * dashboard twice, passing the first descriptor as the previous one when storing under the new
 * name.
 */
package com.melnevo.index.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Stores a dashboard and reads which dashboards its projects are mapped to. */
class DashboardUtilsTest {

	/** The projects of a widget's path, its additional paths and its project parameter are all mapped. */
	@Test
	void mapsProjectsOfPathAdditionalPathsAndProject() throws Exception {
		DashboardDescriptor dashboard = new DashboardDescriptor();
		dashboard.owner = "alice";
		dashboard.name = "Overview";
		// Each widget names its project in a different place: inside a "path" entry, inside an
		// "Additional paths" entry, and as a plain "Project" value.
		dashboard.setDescriptor(JsonUtils.deserializeFromJson("{\"widgets\": ["
				+ "{\"path\": [{\"revision\": \"HEAD\", \"project\": \"p1\"}]},"
				+ "{\"Additional paths\": [{\"revision\": \"HEAD\", \"project\": \"p2\"}]},"
				+ "{\"Project\": \"p3\"}]}"));
		ProjectDashboardsMappingIndex mappingIndex = new ProjectDashboardsMappingIndex(new InMemoryStore());
		// The key is owner and name joined by "/"; the last argument is null because no earlier
		// version of the dashboard exists.
		DashboardUtils.storeDashboardInIndexes("alice/Overview", dashboard, new DashboardIndex(new InMemoryStore()),
				mappingIndex, null);

		// The project is passed as the assertion message so a failure names the project that lost
		// its mapping.
		for (String project : new String[] { "p1", "p2", "p3" }) {
			assertEquals(Set.of("alice/Overview"), mappingIndex.getDashboardsForProject(new PublicProjectId(project)),
					project);
		}
	}

	/** Storing a renamed dashboard moves its project mappings from the old to the new name. */
	@Test
	void renamedDashboardKeepsNoMappingsUnderOldName() throws Exception {
		DashboardDescriptor dashboard = new DashboardDescriptor();
		dashboard.owner = "alice";
		dashboard.name = "Overview";
		dashboard.setDescriptor(JsonUtils.deserializeFromJson("{\"widgets\": [{\"Project\": \"p1\"}]}"));
		DashboardIndex dashboardIndex = new DashboardIndex(new InMemoryStore());
		ProjectDashboardsMappingIndex mappingIndex = new ProjectDashboardsMappingIndex(new InMemoryStore());
		DashboardUtils.storeDashboardInIndexes("alice/Overview", dashboard, dashboardIndex, mappingIndex, null);

		DashboardDescriptor renamed = new DashboardDescriptor();
		renamed.owner = "alice";
		renamed.name = "Renamed";
		// Reusing the same descriptor keeps p1 as the only mapped project, so only the dashboard
		// name changes.
		renamed.setDescriptor(dashboard.getDescriptor());
		// The first descriptor is passed as the previous version, so its mappings are taken away
		// when the new ones are written.
		DashboardUtils.storeDashboardInIndexes("alice/Renamed", renamed, dashboardIndex, mappingIndex, dashboard);

		// Exact set equality shows "alice/Overview" is no longer mapped to p1.
		assertEquals(Set.of("alice/Renamed"), mappingIndex.getDashboardsForProject(new PublicProjectId("p1")));
	}
}
