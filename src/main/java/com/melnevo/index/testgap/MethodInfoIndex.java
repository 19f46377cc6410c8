package com.melnevo.index.testgap;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An {@link IProjectIndex} which stores {@link MethodInfo}s per uniform path in {@link MethodInfoContainer}s. The
 * cross annotation information of a container is stored separately under its own key.
 */
@Index(name = MethodInfoIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class MethodInfoIndex extends IndexBase implements IProjectIndex {

	/** The name of the index that persists cached method information. */
	public static final String INDEX_NAME = "tga-method-info";

	/** The prefix for storing cross annotation information. */
	private static final String CROSS_ANNOTATION_INFO_PREFIX = "#ca#";

	// Prefix for the key under which a container is stored without its cross annotation
	// information. Prefix scans rely on it differing from the cross annotation prefix, so one scan
	// never returns both kinds of entry.
	private static final String METHOD_INFO_CONTAINER_PREFIX = "#mc#";

	/** Creates a new index of {@link MethodInfo}s on the given store. */
	public MethodInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the method info for the given path and region, or null if not present */
	public MethodInfo getMethodInfoWithCrossAnnotationInfo(String uniformPath, OffsetBasedRegion region)
			throws StorageException {
		MethodInfoContainer container = readContainerWithCrossAnnotationInfo(uniformPath);
		if (container == null) {
			return null;
		}
		return container.getMethodInfo(region);
	}

	private MethodInfoContainer readContainerWithoutCrossAnnotationInfo(String uniformPath) throws StorageException {
		return MethodInfoContainer
				.deserializeWithoutCrossAnnotations(store.getWithString(createMethodInfoContainerKey(uniformPath)));
	}

	private @Nullable MethodInfoContainer readContainerWithCrossAnnotationInfo(String uniformPath)
			throws StorageException {
		MethodInfoContainer baseContainer = readContainerWithoutCrossAnnotationInfo(uniformPath);
		if (baseContainer == null) {
			return null;
		}
		byte[] crossAnnotationData = store.getWithString(createCrossAnnotationInfoKey(uniformPath));
		baseContainer.deserializeAndAddCrossAnnotationInfo(crossAnnotationData);
		return baseContainer;
	}

	/** Returns the associated method info for the given path and region, or null if not present. */
	public AssociatedMethodInfo getAssociatedMethodInfoWithCrossAnnotationInfoLoaded(String uniformPath,
			OffsetBasedRegion region) throws StorageException {
		MethodInfo methodInfo = getMethodInfoWithCrossAnnotationInfo(uniformPath, region);
		if (methodInfo == null) {
			return null;
		}

		return new AssociatedMethodInfo(uniformPath, region, methodInfo);
	}

	/**
	 * Returns the method infos of the methods at the paths and regions, by location (locations without method info are
	 * left out).
	 */
	public Map<MethodLocation, MethodInfo> getMethodInfoMapForExactPaths(
			PairList<String, OffsetBasedRegion> uniformPathsAndRegions) throws StorageException {
		List<MethodInfo> methodInfos = getMethodInfosForExactPaths(uniformPathsAndRegions);
		Map<MethodLocation, MethodInfo> result = new HashMap<>();
		for (int i = 0; i < uniformPathsAndRegions.size(); i++) {
			if (methodInfos.get(i) != null) {
				result.put(new MethodLocation(uniformPathsAndRegions.getFirst(i), uniformPathsAndRegions.getSecond(i)),
						methodInfos.get(i));
			}
		}
		return result;
	}

	/**
	 * Returns the {@link MethodInfo}s associated to each path and region given in {@code uniformPathsAndRegions} if
	 * existing, otherwise returns null for the corresponding element.
	 */
	public List<MethodInfo> getMethodInfosForExactPaths(PairList<String, OffsetBasedRegion> uniformPathsAndRegions)
			throws StorageException {
		List<MethodInfo> methodInfos = new ArrayList<>();

		List<String> allUniformPaths = uniformPathsAndRegions.extractFirstList();
		// Duplicate paths are collapsed so each container is read and deserialized once. The loop
		// below then maps each original position back to its shared container.
		List<String> distinctUniformPaths = allUniformPaths.stream().distinct().collect(Collectors.toList());
		List<MethodInfoContainer> values = getMethodContainersWithCrossAnnotationInfo(distinctUniformPaths);
		Map<String, MethodInfoContainer> methodInfoContainers = CollectionUtils
				.zipAsMap(distinctUniformPaths, values);

		for (int i = 0; i < allUniformPaths.size(); i++) {
			// retrieve this method's container via its uniform path
			MethodInfoContainer methodInfoContainer = methodInfoContainers.get(allUniformPaths.get(i));
			if (methodInfoContainer != null) {
				OffsetBasedRegion region = uniformPathsAndRegions.getSecond(i);
				methodInfos.add(methodInfoContainer.getMethodInfo(region));
			} else {
				// if the container is missing, it is not stored in the index, and we return null to signal this
				// downstream
				methodInfos.add(null);
			}
		}

		return methodInfos;
	}

	// Expects distinct paths. The containers and cross annotation values are matched by list
	// position, so the store must return one entry per key, in key order.
	private List<MethodInfoContainer> getMethodContainersWithCrossAnnotationInfo(List<String> distinctUniformPaths)
			throws StorageException {
		List<String> keys = CollectionUtils.map(distinctUniformPaths, MethodInfoIndex::createMethodInfoContainerKey);
		List<MethodInfoContainer> methodInfoContainers = CollectionUtils
				.mapWithException(store.getWithStrings(keys), MethodInfoContainer::deserializeWithoutCrossAnnotations);

		loadCrossAnnotationInfoIntoMethodContainers(distinctUniformPaths, methodInfoContainers);
		return methodInfoContainers;
	}

	private void loadCrossAnnotationInfoIntoMethodContainers(List<String> distinctUniformPaths,
			List<MethodInfoContainer> methodInfoContainers) throws StorageException {
		List<byte[]> annotationInfos = store.getWithStrings(CollectionUtils.map(distinctUniformPaths,
				MethodInfoIndex::createCrossAnnotationInfoKey));

		// A container that is missing from the index stays null here. Its cross annotation value
		// is skipped, even if one is stored.
		for (int i = 0; i < distinctUniformPaths.size(); i++) {
			if (methodInfoContainers.get(i) != null) {
				methodInfoContainers.get(i).deserializeAndAddCrossAnnotationInfo(annotationInfos.get(i));
			}
		}
	}

	public List<MethodInfoContainer> getMethodContainersWithoutCrossAnnotationInfo(List<String> uniformPaths)
			throws StorageException {
		return CollectionUtils.mapWithException(
				store.getWithStrings(CollectionUtils.map(uniformPaths, MethodInfoIndex::createMethodInfoContainerKey)),
				MethodInfoContainer::deserializeWithoutCrossAnnotations);
	}

	// The result map holds one entry per distinct path. A path without a stored container maps to
	// null.
	public Map<String, MethodInfoContainer> getMethodContainersWithoutCrossAnnotationInfoByUniformPath(
			List<String> uniformPaths) throws StorageException {
		// remove duplicates by transforming the collection to a set
		uniformPaths = new ArrayList<>(new HashSet<>(uniformPaths));
		List<MethodInfoContainer> values = getMethodContainersWithoutCrossAnnotationInfo(uniformPaths);
		Map<String, MethodInfoContainer> result = new HashMap<>(uniformPaths.size());
		for (int i = 0; i < uniformPaths.size(); i++) {
			result.put(uniformPaths.get(i), values.get(i));
		}
		return result;
	}

	/** Returns all {@link MethodInfo}s starting with given path. */
	public List<AssociatedMethodInfo> getMethodInfosForPathPrefix(String uniformPathPrefix) throws StorageException {
		PairList<String, MethodInfoContainer> entriesStartingWith = getMethodInfoContainerEntriesWithUniformPathPrefix(
				uniformPathPrefix);
		loadCrossAnnotationInfoIntoMethodContainers(entriesStartingWith.extractFirstList(),
				entriesStartingWith.extractSecondList());
		return convertToAssociatedMethodInfos(entriesStartingWith);
	}

	private PairList<String, MethodInfoContainer> getMethodInfoContainerEntriesWithUniformPathPrefix(
			String uniformPathPrefix) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		// The scan matches on the prefixed key, so an empty prefix visits every container entry
		// but no cross annotation entry.
		store.scan(createMethodInfoContainerKey(uniformPathPrefix), entries::add);
		PairList<String, MethodInfoContainer> results = new PairList<>();
		for (int i = 0; i < entries.size(); i++) {
			results.add(removeMethodInfoContainerPrefix(StringUtils.bytesToString(entries.getFirst(i))),
					MethodInfoContainer.deserializeWithoutCrossAnnotations(entries.getSecond(i)));
		}
		return results;
	}

	/**
	 * Returns the {@link AssociatedMethodInfo}s for all paths in {@code uniformPaths}. Paths without stored info are
	 * skipped.
	 */
	public List<AssociatedMethodInfo> getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(
			List<String> uniformPaths) throws StorageException {
		List<MethodInfoContainer> values = getMethodContainersWithoutCrossAnnotationInfo(uniformPaths);
		return convertToAssociatedMethodInfos(PairList.zip(uniformPaths, values));
	}

	// The paths must be distinct, because the cross annotation loader pairs values by index.
	public List<AssociatedMethodInfo> getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(
			List<String> uniformPaths) throws StorageException {
		List<MethodInfoContainer> values = getMethodContainersWithCrossAnnotationInfo(uniformPaths);
		return convertToAssociatedMethodInfos(PairList.zip(uniformPaths, values));
	}

	/**
	 * Returns the {@link AssociatedMethodInfo}s for all combinations of path and regions in {@code methodLocations}.
	 * Paths without stored info are skipped. Will throw an exception, if a stored path has no info for a given region.
	 */
	public Set<AssociatedMethodInfo> getAssociatedMethodInfosForExactPathsAndRegions(
			Collection<MethodLocation> methodLocations, boolean includeCrossAnnotationInformation)
			throws StorageException {
		// Grouping by path gives distinct keys, so each container is read once even if several
		// regions share a path.
		Map<String, List<MethodLocation>> methodLocationsByUniformPath = methodLocations.stream()
				.collect(Collectors.groupingBy(MethodLocation::getUniformPath));
		List<String> uniformPaths = new ArrayList<>(methodLocationsByUniformPath.keySet());
		List<MethodInfoContainer> values;
		if (includeCrossAnnotationInformation) {
			values = getMethodContainersWithCrossAnnotationInfo(uniformPaths);
		} else {
			values = getMethodContainersWithoutCrossAnnotationInfo(uniformPaths);
		}
		Set<AssociatedMethodInfo> associatedMethodInfos = new HashSet<>();

		// Paths without a stored container are skipped silently. A stored path that lacks a
		// requested region aborts the whole call.
		for (int i = 0; i < values.size(); i++) {
			String uniformPath = uniformPaths.get(i);
			MethodInfoContainer container = values.get(i);
			if (container != null) {
				for (MethodLocation methodLocation : methodLocationsByUniformPath.get(uniformPath)) {
					OffsetBasedRegion region = methodLocation.getRegion();
					MethodInfo methodInfo = container.getMethodInfo(region);
					if (methodInfo == null) {
						throw new StorageException(
								"No method with region " + region + " found for " + uniformPath);
					}

					associatedMethodInfos.add(new AssociatedMethodInfo(uniformPath, region, methodInfo));
				}
			}
		}

		return associatedMethodInfos;
	}

	/** Updates the {@link MethodInfo} for one method in the given artifact. */
	public void setMethodInfo(String uniformPath, OffsetBasedRegion region, MethodInfo methodInfo)
			throws StorageException {
		MethodInfoContainer container = new MethodInfoContainer(region, methodInfo);
		setOrMergeMethodInfoContainer(uniformPath, container);
	}

	// The old container is read with its cross annotation info so that the merge and the rewrite
	// keep it. Without it, the rewrite would overwrite the stored cross annotation value with the
	// new container's only.
	private void setOrMergeMethodInfoContainer(String uniformPath, MethodInfoContainer newValue)
			throws StorageException {
		MethodInfoContainer oldValue = readContainerWithCrossAnnotationInfo(uniformPath);
		if (oldValue != null) {
			newValue = MethodInfoContainer.merge(oldValue, newValue);
		}
		setMethodContainer(uniformPath, newValue);
	}

	/** Removes the {@link MethodInfo}s for the given regions in the given artifact. */
	public void removeMethodInfos(String uniformPath, Collection<OffsetBasedRegion> regions) throws StorageException {
		MethodInfoContainer container = readContainerWithCrossAnnotationInfo(uniformPath);
		if (container != null) {
			regions.forEach(container::removeMethodInfo);

			// When the last region is removed, both keys are deleted rather than storing an empty
			// container.
			if (container.isEmpty()) {
				removeValues(Collections.singletonList(uniformPath));
			} else {
				setMethodContainer(uniformPath, container);
			}
		}
	}

	@VisibleForTesting
	public static @NonNull String createCrossAnnotationInfoKey(String pathOrPathPrefix) {
		return CROSS_ANNOTATION_INFO_PREFIX + pathOrPathPrefix;
	}

	@VisibleForTesting
	public static @NonNull String createMethodInfoContainerKey(String pathOrPathPrefix) {
		return METHOD_INFO_CONTAINER_PREFIX + pathOrPathPrefix;
	}

	private static String removeMethodInfoContainerPrefix(String key) {
		return StringUtils.stripPrefix(key, METHOD_INFO_CONTAINER_PREFIX);
	}

	/**
	 * Extracts the distinct uniform paths from the given method info container keys.
	 */
	public static List<String> getUniformPathsFromDelta(List<String> deltaKeys) {
		// Each key is expected to start with the container prefix. The first four characters are
		// cut without checking, so keys from other prefixes yield wrong paths.
		return deltaKeys.stream()
			.map(key -> key.substring(METHOD_INFO_CONTAINER_PREFIX.length()))
			.distinct()
			.collect(Collectors.toList());
	}

	public void setMethodContainer(String uniformPath, MethodInfoContainer container) throws StorageException {
		setMethodContainers(PairList.from(uniformPath, container));
	}

	/**
	 * Updates the {@link MethodInfoContainer}s for the given uniform paths. The containers and their cross annotation
	 * information are stored under separate keys.
	 */
	public void setMethodContainers(PairList<String, MethodInfoContainer> methodContainersByUniformPath)
			throws StorageException {
		// Each container produces two writes, its base data and its cross annotation data, which
		// is why the capacity is twice the size.
		PairList<String, byte[]> values = new PairList<>(methodContainersByUniformPath.size() * 2);
		for (Pair<String, MethodInfoContainer> entry : methodContainersByUniformPath) {
			values.add(createMethodInfoContainerKey(entry.getFirst()), entry.getSecond().serializeWithoutCrossAnnotations());
			values.add(createCrossAnnotationInfoKey(entry.getFirst()), entry.getSecond().serializeCrossAnnotationInfo());
		}
		store.putWithStrings(values);
	}

	/**
	 * Converts the given containers to {@link AssociatedMethodInfo}s. Null containers are skipped.
	 */
	private static List<AssociatedMethodInfo> convertToAssociatedMethodInfos(
			PairList<String, MethodInfoContainer> containers) {
		List<AssociatedMethodInfo> associatedMethodInfos = new ArrayList<>();

		for (Pair<String, MethodInfoContainer> container : containers) {
			// this can happen if a path has no container stored in the index
			if (container.getSecond() == null) {
				continue;
			}

			for (Map.Entry<OffsetBasedRegion, MethodInfo> entry : container.getSecond().entrySet()) {
				associatedMethodInfos.add(
						new AssociatedMethodInfo(container.getFirst(), entry.getKey(), entry.getValue()));
			}
		}

		return associatedMethodInfos;
	}

	public static String makeKeyFromPathAndRegion(AssociatedMethodInfo methodInfo) {
		return makeKeyFromPathAndRegion(methodInfo.getUniformPath(), methodInfo.getAssociatedRegion());
	}

	/**
	 * Creates a unique key out of the uniform path and region.
	 */
	public static String makeKeyFromPathAndRegion(String uniformPath, OffsetBasedRegion region) {
		// Example: path "a/B.java" with region 10 to 42 gives "a/B.java#!#10#!#42". The parsing
		// methods below split on the partition key separator and expect it to match "#!#".
		return uniformPath + "#!#" + region.getStart() + "#!#" + region.getEnd();
	}

	/**
	 * Extracts the region from a key created by {@link #makeKeyFromPathAndRegion(String, OffsetBasedRegion)}.
	 */
	public static OffsetBasedRegion getRegion(String key) {
		String[] parts = PartitionIndexBase.KEY_SEPARATOR_PATTERN.split(key);
		// Parts 1 and 2 are start and end. This only holds if the path itself contains no
		// separator.
		return new OffsetBasedRegion(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
	}

	public static String getUniformPathFromKey(String key) {
		// The limit of 2 keeps everything after the first separator in the second part, so only a
		// separator inside the path itself would break this.
		return PartitionIndexBase.KEY_SEPARATOR_PATTERN.split(key, 2)[0];
	}

	public static Pair<String, OffsetBasedRegion> getUniformPathAndRegionFromKey(String key) {
		return new Pair<>(getUniformPathFromKey(key), getRegion(key));
	}

	public PairList<String, MethodInfoContainer> getAllEntries() throws StorageException {
		PairList<String, MethodInfoContainer> entries = getMethodInfoContainerEntriesWithUniformPathPrefix("");
		// The same list instances are filled in place, so the returned entries include cross
		// annotation info.
		loadCrossAnnotationInfoIntoMethodContainers(entries.extractFirstList(), entries.getSecondList());
		return entries;
	}

	public void removeValues(List<String> uniformPaths) throws StorageException {
		// Removes both the container key and the cross annotation key for every path, so no
		// orphaned half stays behind.
		ArrayList<String> removalKeys = CollectionUtils.unionList(
				CollectionUtils.map(uniformPaths, MethodInfoIndex::createMethodInfoContainerKey),
				CollectionUtils.map(uniformPaths, MethodInfoIndex::createCrossAnnotationInfoKey));

		store.removeWithStrings(removalKeys);
	}

	public List<String> getAllMethodInfoContainerKeys() throws StorageException {
		List<String> result = new ArrayList<>();
		// Keys come back with the prefix removed, so the results are plain uniform paths.
		store.scanKeys(createMethodInfoContainerKey(""), (key, value) -> {
			result.add(removeMethodInfoContainerPrefix(StringUtils.bytesToString(key)));
		});
		return result;
	}
}
