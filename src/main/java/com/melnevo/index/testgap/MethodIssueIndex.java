package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.melnevo.index.testgap.MethodInfoDelta.ChangedMethod;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Stores changed and added methods and the {@link MelnevoIssue}s that are associated to them. */
@Index(name = MethodIssueIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class MethodIssueIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "tga-method-issue";

	/**
	 * Indicates that there is no issue associated.
	 */
	public static final String NO_ISSUE_INTERNAL_ID = "###no-connector###|[no-issue]";

	// Placeholder issue ID under which changes with no associated issue are recorded.
	public static final MelnevoIssue.MelnevoIssueId NO_ISSUE = MelnevoIssue.MelnevoIssueId
			.fromInternalId(NO_ISSUE_INTERNAL_ID);

	/** The key prefix for storing method info per path. */
	private static final String PATH_PREFIX = "path:";

	/** The key prefix for storing method info per issue ID. */
	private static final String ISSUE_PREFIX = "issue:";

	/** Creates a new {@link MethodIssueIndex}. */
	public MethodIssueIndex(IStore store) {
		super(store);
	}

	/** Updates the changed mappings for all given methods to the given issue IDs. */
	public void updateMappings(List<MethodLocation> deletedMethods,
			Map<ChangedMethod, Map<MelnevoIssueId, Long>> changedMethodToTimestampMapping)
			throws StorageException {
		// Issue mappings are updated first because the affected issues are partly found through
		// the old path-based mappings of deleted methods. Once updatePathBasedMappings removes
		// those entries, they can no longer be found.
		updateIssueBasedMappings(deletedMethods, changedMethodToTimestampMapping);
		updatePathBasedMappings(deletedMethods, changedMethodToTimestampMapping);
	}

	/**
	 * Updates the changed methods mapping for all {@link MelnevoIssue}s that are either associated with one of
	 * the given {@code deletedMethods} before, or are associated with one of the given changed methods.
	 * <p>
	 * This means,
	 * <ul>
	 * <li>If a method was deleted, it will be removed from the set of methods changed by that issue.
	 * <li>If a method was modified, its new state will be added to the set of methods changed by that issue.
	 * <li>If a method was added on the first parent, it will be removed from all issues not associated with it.
	 * </ul>
	 */
	private void updateIssueBasedMappings(List<MethodLocation> deletedMethods,
			Map<ChangedMethod, Map<MelnevoIssueId, Long>> changedMethodToTimestampMapping)
			throws StorageException {
		List<MelnevoIssueId> affectedIssueIds = calculateAffectedIssueIds(deletedMethods,
				changedMethodToTimestampMapping);
		List<Map<MethodLocation, Long>> mappings = getMappingsForIssueIds(affectedIssueIds);

		// now update all issue based mappings
		PairList<String, byte[]> dataToWrite = new PairList<>();

		for (int i = 0; i < affectedIssueIds.size(); i++) {
			MelnevoIssue.MelnevoIssueId issueId = affectedIssueIds.get(i);
			// A mutable copy is made because the mapping may be an empty map created by the
			// default fallback.
			HashMap<MethodLocation, Long> methodLocationToLastChangeTimestampMapping = new HashMap<>(mappings.get(i));

			// first, remove all deleted methods from all existing mappings
			for (MethodLocation deletedMethod : deletedMethods) {
				// Removal comes before additions, so a method that is both deleted and re-added at
				// the same location ends up present.
				methodLocationToLastChangeTimestampMapping.remove(deletedMethod);
			}

			// then, apply new modifications by adding new modifications (or replacing old modifications with new
			// modifications)
			for (ChangedMethod changedMethod : changedMethodToTimestampMapping.keySet()) {
				Map<MelnevoIssueId, Long> changedMethodMapping = changedMethodToTimestampMapping.get(changedMethod);
				if (changedMethodMapping.containsKey(issueId)) {
					methodLocationToLastChangeTimestampMapping.put(changedMethod.getNewMethod(),
							changedMethodMapping.get(issueId));
				} else if (changedMethod.isFirstParentAddition()) {
					// also, remove first parent additions for all other issues that are not tied to this newly added
					// method.
					methodLocationToLastChangeTimestampMapping.remove(changedMethod.getNewMethod());
				}
			}

			dataToWrite.add(ISSUE_PREFIX + issueId.getInternalId(),
					StorageUtils.serialize(methodLocationToLastChangeTimestampMapping));
		}

		store.putWithStrings(dataToWrite);
	}

	private List<MelnevoIssueId> calculateAffectedIssueIds(List<MethodLocation> deletedMethods,
			Map<ChangedMethod, Map<MelnevoIssueId, Long>> changedMethodToTimestampMapping)
			throws StorageException {

		Set<MelnevoIssueId> affectedIssueIds = new HashSet<>();
		affectedIssueIds.addAll(getIssuesFromPathBasedMappings(deletedMethods));
		// The set removes duplicates between issues found through deletions and issues named in
		// the new mappings. The resulting order is arbitrary but stays consistent with the lookups
		// done by index.
		changedMethodToTimestampMapping.values().stream().map(Map::keySet).forEach(affectedIssueIds::addAll);
		return new ArrayList<>(affectedIssueIds);
	}

	/**
	 * Updates the issue mappings for the paths of the given methods.
	 * <p>
	 * <ul>
	 * <li>If a method was deleted, all its mappings to issues are also removed.
	 * <li>If a method was added or modified, its mapping is replaced by the given mapping to issues.
	 * </ul>
	 */
	private void updatePathBasedMappings(List<MethodLocation> deletedMethods,
			Map<ChangedMethod, Map<MelnevoIssueId, Long>> addedOrChangedMethodToTimestampMapping)
			throws StorageException {
		// First, remove all deletion mappings
		store.removeWithStrings(CollectionUtils.map(deletedMethods, location -> PATH_PREFIX + location.toIndexKey()));

		// Next, update all path-based mappings with new modifications
		PairList<String, byte[]> dataToWrite = new PairList<>();
		for (ChangedMethod addedOrChangedMethod : addedOrChangedMethodToTimestampMapping.keySet()) {
			Map<MelnevoIssueId, Long> mapping = addedOrChangedMethodToTimestampMapping.get(addedOrChangedMethod);
			dataToWrite.add(PATH_PREFIX + addedOrChangedMethod.getNewMethod().toIndexKey(),
					StorageUtils.serialize(new HashMap<>(mapping)));
		}

		store.putWithStrings(dataToWrite);
	}

	/**
	 *
	 * @param locations may contain null elements. In that case the corresponding mapping will be empty.
	 * @return A list containing mappings from issue IDs to modification dates per location.
	 */
	List<Map<MelnevoIssueId, Long>> getMappingsForLocations(List<MethodLocation> locations) throws StorageException {
		List<byte[]> rawData = store.getWithStrings(CollectionUtils.map(locations, location -> {
			if (location == null) {
				// An empty key stands in for a null location so that the result lists stay aligned
				// by position. The fallback below turns any missing value into an empty map.
				return "";
			} else {
				return PATH_PREFIX + location.toIndexKey();
			}
		}));
		List<HashMap<MelnevoIssueId, Long>> mappings = CollectionUtils.mapWithException(rawData,
				rawValue -> StorageUtils.deserialize(rawValue));

		return CollectionUtils.map(mappings, map -> CollectionUtils.emptyIfNull(map, HashMap::new));
	}

	Map<MelnevoIssueId, Long> getMappingForLocation(MethodLocation location) throws StorageException {
		// Returns null when the location has no stored mapping, unlike the list variant, which
		// falls back to empty maps.
		return StorageUtils.deserialize(store.getWithString(PATH_PREFIX + location.toIndexKey()));
	}

	/**
	 * @return A list containing mappings from method locations to modification dates per issue.
	 */
	public List<Map<MethodLocation, Long>> getMappingsForIssueIds(List<MelnevoIssueId> issueIds)
			throws StorageException {
		List<byte[]> rawData = store
				.getWithStrings(CollectionUtils.map(issueIds, issueId -> ISSUE_PREFIX + issueId.getInternalId()));
		List<HashMap<MethodLocation, Long>> mappings = CollectionUtils.mapWithException(rawData,
				rawValue -> StorageUtils.deserialize(rawValue));

		return CollectionUtils.map(mappings, map -> CollectionUtils.emptyIfNull(map, HashMap::new));
	}

	public Set<MelnevoIssueId> getIssuesFromPathBasedMappings(List<MethodLocation> methods) throws StorageException {
		return getMappingsForLocations(methods).stream().flatMap(mapping -> mapping.keySet().stream())
				.collect(Collectors.toSet());
	}

	public Map<MethodLocation, Long> getMappingForIssueId(MelnevoIssueId issueId) throws StorageException {
		// Returns null when the issue has no stored mapping.
		return StorageUtils.deserialize(store.getWithString(ISSUE_PREFIX + issueId.getInternalId()));
	}
}
