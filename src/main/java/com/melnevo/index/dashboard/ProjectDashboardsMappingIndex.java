/*
 * Records which dashboards belong to which projects as a set of keys in a global store, each key
 * being the project id, a separator and the qualified dashboard name, stored with an empty value.
 * The add methods turn project sets into such keys and write them in one batch.
 * getDashboardsForProject recovers the names by a prefix scan. Removal either deletes known keys
 * or scans every key for a dashboard suffix. For example, project p1 and dashboard alice/Main give
 * the key p1#!#alice/Main.
 */
package com.melnevo.index.dashboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Maintains for each project a set of, initially, unpopulated entries for each dashboard related to that project using
 * the Project <-> Dashboard name mapping as a
 * key.
 */
@Index(name = ProjectDashboardsMappingIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK})
public class ProjectDashboardsMappingIndex extends IndexBase implements IGlobalIndex {

	protected static final String INDEX_NAME = "dashboard-project-mappings";

	private static final String KEY_SEPARATOR = "#!#";

	// One shared empty array is the value of every key, since only the presence of a key carries
	// information.
	private static final byte[] DUMMY_VALUE = {};

	public ProjectDashboardsMappingIndex(IStore store) {
		super(store);
	}

	/** Store mapping of project keys to qualified dashboard names. */
	public void addProjectDashboardMappings(SetMap<String, PublicProjectId> dashboardNamesToProjects)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		// Keys for all dashboards are gathered first so that the whole map is written with a
		// single store call; an empty map produces an empty batch.
		for (Map.Entry<String, Set<PublicProjectId>> dashboardNameToProjects : dashboardNamesToProjects) {
			keys.addAll(getKeysForDashboardAndProjects(dashboardNameToProjects.getKey(),
					dashboardNameToProjects.getValue()));
		}
		storeKeysWithDummyValues(keys);
	}

	private void storeKeysWithDummyValues(List<String> keys) throws StorageException {
		List<byte[]> values = new ArrayList<>();
		// One value per key keeps both lists the same length, which the positional pairing by zip
		// relies on.
		keys.forEach(key -> values.add(DUMMY_VALUE));
		store.putWithStrings(PairList.zip(keys, values));
	}

	/** Stores mapping of project keys to a single qualified dashboard name. */
	void addProjectDashboardMappings(String qualifiedDashboardName, Set<PublicProjectId> projectsInDashboard)
			throws StorageException {
		List<String> keys = getKeysForDashboardAndProjects(qualifiedDashboardName, projectsInDashboard);
		storeKeysWithDummyValues(keys);
	}

	void addProjectDashboardMapping(PublicProjectId projectId, String fullDashboardName) throws StorageException {
		addProjectDashboardMappings(fullDashboardName, Collections.singleton(projectId));
	}

	/** Returns a set of qualified dashboard names for a given project. */
	public Set<String> getDashboardsForProject(PublicProjectId projectId) throws StorageException {
		// The prefix ends with the separator, so a scan for project p1 does not pick up keys of
		// project p10.
		List<byte[]> rawKeys = StorageUtils.listKeysStartingWith(projectId + KEY_SEPARATOR, store);
		return rawKeys.stream().map(rawKey -> extractDashboardFromKey(rawKey, projectId)).collect(Collectors.toSet());
	}

	private static String extractDashboardFromKey(byte[] rawKey, PublicProjectId projectId) {
		String fullKey = StringUtils.bytesToString(rawKey);
		// Drops the project id and the separator: with the 2-character id p1 and the 3-character
		// separator, substring(5) of p1#!#alice/Main yields alice/Main.
		return fullKey.substring(projectId.toString().length() + KEY_SEPARATOR.length());
	}

	void removeMappings(String dashboardQualifiedName, Set<PublicProjectId> referencedProjects)
			throws StorageException {
		// Deletes only the keys for the projects passed in, so keys stored for any other project
		// of this dashboard stay in the index.
		store.removeWithStrings(getKeysForDashboardAndProjects(dashboardQualifiedName, referencedProjects));
	}

	private static List<String> getKeysForDashboardAndProjects(String dashboardQualifiedName,
			Set<PublicProjectId> projects) {
		return CollectionUtils.map(projects, project -> buildKey(project, dashboardQualifiedName));
	}

	private static String buildKey(PublicProjectId projectId, String dashboardQualifiedName) {
		return projectId + KEY_SEPARATOR + dashboardQualifiedName;
	}

	void removeMappingsForDashboard(String qualifiedDashboardName) throws StorageException {
		// Without a project set, every key in the index is read and those ending in the separator
		// plus the name are removed, so the cost grows with the size of the whole index.
		List<String> allKeys = StorageUtils.listStringKeys(store);
		store.removeWithStrings(allKeys.stream()
				.filter(key -> key.endsWith(KEY_SEPARATOR + qualifiedDashboardName))
				.collect(Collectors.toList()));
	}

	public List<String> listKeys() throws StorageException {
		return StorageUtils.listStringKeys(store);
	}
}
