package com.melnevo.index.testgap;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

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
 * Stores {@link MethodInfo} at the file path and region under which the method appears in the project. The
 * {@link MethodInfo}s are stored in individual {@link MethodInfoContainer}s per file path. This index is branched.
 * <p>
 * The cross annotation info of a container is stored <b>separately</b> from the rest of the container, so it only
 * needs to be read when it is requested.
 */
@Index(name = MethodInfoIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class MethodInfoIndex extends IndexBase implements IProjectIndex {

    /** Name for the {@link MethodInfoIndex}. */
    public static final String INDEX_NAME = "tga-method-info";

    /** Type code for the entries containing cross annotation infos. */
    private static final String CROSS_ANNOTATION_INFO_PREFIX = "#ca#";

    /** Type code for method info containers. */
    private static final String METHOD_INFO_CONTAINER_PREFIX = "#mc#";

    /** Constructor. */
    public MethodInfoIndex(IStore store) {
        super(store);
    }

    /** Returns a method info for the given file and region, at this commit with an up to date call set container. */
    public MethodInfo getMethodInfoWithCrossAnnotationInfo(String uniformPath, OffsetBasedRegion region)
            throws StorageException {
        // Returns null both when no container is stored for the path and when the stored container
        // has no method at exactly this region.
        MethodInfoContainer container = readContainerWithCrossAnnotationInfo(uniformPath);
        if (container == null) {
            return null;
        }
        return container.getMethodInfo(region);
    }

    private MethodInfoContainer readContainerWithoutCrossAnnotationInfo(String uniformPath) throws StorageException {
        // Only the "#mc#" entry is read here, so callers that do not need the cross annotation
        // info never fetch the separate "#ca#" entry.
        return MethodInfoContainer.deserializeWithoutCrossAnnotations(
                store.getWithString(createMethodInfoContainerKey(uniformPath)));
    }

    /** Returns the method info container for the given file, at this commit with its cross annotation info loaded. */
    @Nullable
    private MethodInfoContainer readContainerWithCrossAnnotationInfo(String uniformPath) throws StorageException {
        MethodInfoContainer baseContainer = readContainerWithoutCrossAnnotationInfo(uniformPath);
        if (baseContainer == null) {
            return null;
        }
        // The cross annotation entry is read only after a container was found, so a stray "#ca#"
        // entry without its container is never loaded.
        byte[] crossAnnotationData = store.getWithString(createCrossAnnotationInfoKey(uniformPath));
        baseContainer.deserializeAndAddCrossAnnotationInfo(crossAnnotationData);
        return baseContainer;
    }

    /**
     * Returns an {@link AssociatedMethodInfo} for the given file and region, at this commit with an up to date call set
     * container.
     */
    public AssociatedMethodInfo getAssociatedMethodInfoWithCrossAnnotationInfoLoaded(String uniformPath,
            OffsetBasedRegion region) throws StorageException {
        MethodInfo methodInfo = getMethodInfoWithCrossAnnotationInfo(uniformPath, region);
        if (methodInfo == null) {
            return null;
        }
        return new AssociatedMethodInfo(uniformPath, region, methodInfo);
    }

    /**
     * Returns the method infos for the given exact paths and regions, associated with this commit. The cross annotation
     * info is loaded. This returns a list with {@code null}s for files without method info for the given region.
     */
    public List<MethodInfo> getMethodInfosForExactPaths(
            PairList<String, OffsetBasedRegion> uniformPathsAndRegions) throws StorageException {
        List<MethodInfo> methodInfos = new ArrayList<>();
        List<String> allUniformPaths = uniformPathsAndRegions.extractFirstList();
        // Each file is fetched once even if several regions of it are requested; the loop below
        // still walks the full input so the result keeps one slot per input pair, in input order.
        List<String> distinctUniformPaths = allUniformPaths.stream().distinct().collect(Collectors.toList());
        List<MethodInfoContainer> values = getMethodContainersWithCrossAnnotationInfo(distinctUniformPaths);
        // This relies on the store returning values in key order, so position i of the values
        // matches position i of the distinct paths.
        Map<String, MethodInfoContainer> methodInfoContainers = CollectionUtils.zipAsMap(distinctUniformPaths, values);
        for (int i = 0; i < allUniformPaths.size(); i++) {
            MethodInfoContainer methodInfoContainer = methodInfoContainers.get(allUniformPaths.get(i));
            if (methodInfoContainer != null) {
                OffsetBasedRegion region = uniformPathsAndRegions.getSecond(i);
                // This can still add null when the file is stored but has no method at this
                // region, so null in the result means either case.
                methodInfos.add(methodInfoContainer.getMethodInfo(region));
            } else {
                methodInfos.add(null);
            }
        }
        return methodInfos;
    }

    /** Fetches the {@link MethodInfoContainer}s for the given uniform paths including their cross annotation info. */
    private List<MethodInfoContainer> getMethodContainersWithCrossAnnotationInfo(List<String> distinctUniformPaths)
            throws StorageException {
        List<String> keys = CollectionUtils.map(distinctUniformPaths, MethodInfoIndex::createMethodInfoContainerKey);
        // The store yields one value per key, in key order; a missing key gives a null entry,
        // which stays as a null container at that index.
        List<MethodInfoContainer> methodInfoContainers =
                CollectionUtils.mapWithException(store.getWithStrings(keys),
                        MethodInfoContainer::deserializeWithoutCrossAnnotations);
        loadCrossAnnotationInfoIntoMethodContainers(distinctUniformPaths, methodInfoContainers);
        return methodInfoContainers;
    }

    /** Reads the cross annotation info for the given paths and adds it to the non-null containers at the same index. */
    private void loadCrossAnnotationInfoIntoMethodContainers(List<String> distinctUniformPaths,
            List<MethodInfoContainer> methodInfoContainers) throws StorageException {
        List<byte[]> annotationInfos = store.getWithStrings(
                CollectionUtils.map(distinctUniformPaths, MethodInfoIndex::createCrossAnnotationInfoKey));
        // Both lists must be aligned by index with the paths; a path whose container is null skips
        // its cross annotation entry even if one is stored.
        for (int i = 0; i < distinctUniformPaths.size(); i++) {
            if (methodInfoContainers.get(i) != null) {
                methodInfoContainers.get(i).deserializeAndAddCrossAnnotationInfo(annotationInfos.get(i));
            }
        }
    }

    /** Returns the {@link MethodInfoContainer}s for the given uniform paths <b>without</b> cross annotation info. */
    public List<MethodInfoContainer> getMethodContainersWithoutCrossAnnotationInfo(List<String> uniformPaths)
            throws StorageException {
        return CollectionUtils.mapWithException(
                store.getWithStrings(
                        CollectionUtils.map(uniformPaths, MethodInfoIndex::createMethodInfoContainerKey)),
                MethodInfoContainer::deserializeWithoutCrossAnnotations);
    }

    /** Returns a map from uniform path to its method info container <b>without</b> any cross annotation info. */
    public Map<String, MethodInfoContainer> getMethodContainersWithoutCrossAnnotationInfoByUniformPath(
            List<String> uniformPaths) throws StorageException {
        // Remove duplicate paths before loading
        uniformPaths = new ArrayList<>(new HashSet<>(uniformPaths));
        List<MethodInfoContainer> values = getMethodContainersWithoutCrossAnnotationInfo(uniformPaths);

        // When a path is not stored, it still becomes a key, mapped to a null container.
        Map<String, MethodInfoContainer> result = new HashMap<>(uniformPaths.size());
        for (int i = 0; i < uniformPaths.size(); i++) {
            result.put(uniformPaths.get(i), values.get(i));
        }
        return result;
    }

    /**
     * Returns the method infos for the given path prefix, associated with this commit. The cross annotation info is
     * loaded.
     */
    public List<AssociatedMethodInfo> getMethodInfosForPathPrefix(String uniformPathPrefix)
            throws StorageException {
        PairList<String, MethodInfoContainer> entriesStartingWith =
                getMethodInfoContainerEntriesWithUniformPathPrefix(uniformPathPrefix);
        // The containers are modified in place, so the cross annotation info loaded here is
        // visible through the pair list that is converted next.
        loadCrossAnnotationInfoIntoMethodContainers(entriesStartingWith.extractFirstList(), entriesStartingWith.extractSecondList());
        return convertToAssociatedMethodInfos(entriesStartingWith);
    }

    /**
     * Returns the uniform paths starting with the given prefix together with their method info containers, without
     * cross annotation info.
     */
    private PairList<String, MethodInfoContainer> getMethodInfoContainerEntriesWithUniformPathPrefix(
            String uniformPathPrefix) throws StorageException {
        PairList<byte[], byte[]> entries = new PairList<>();
        // The scan key gets the container prefix, so only "#mc#" entries whose path starts with
        // the prefix are matched, never the "#ca#" entries. An empty prefix matches every
        // container.
        store.scan(createMethodInfoContainerKey(uniformPathPrefix), entries::add);

        PairList<String, MethodInfoContainer> results = new PairList();
        for (int i = 0; i < entries.size(); i++) {
            results.add(
                    removeMethodInfoContainerPrefix(StringUtils.bytesToString(entries.getFirst(i))),
                    MethodInfoContainer.deserializeWithoutCrossAnnotations(entries.getSecond(i))
            );
        }
        return results;
    }

    /**
     * Returns the method infos for the given exact paths, associated with this commit. The cross annotation info is not
     * loaded. Files that are not stored in this index are skipped.
     */
    public List<AssociatedMethodInfo> getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(
            List<String> uniformPaths) throws StorageException {
        List<MethodInfoContainer> values = getMethodContainersWithoutCrossAnnotationInfo(uniformPaths);
        // Duplicate paths are fetched and converted twice, which yields each method info once per
        // occurrence.
        return convertToAssociatedMethodInfos(PairList.zip(uniformPaths, values));
    }

    /**
     * Returns the method infos for the given exact paths, associated with this commit. The cross annotation info is
     * loaded. Files that are not stored in this index are skipped.
     */
    public List<AssociatedMethodInfo> getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(
            List<String> uniformPaths) throws StorageException {
        // Unlike getMethodInfosForExactPaths, the paths are not de-duplicated here, so a duplicate
        // path loads its container twice.
        List<MethodInfoContainer> values = getMethodContainersWithCrossAnnotationInfo(uniformPaths);
        return convertToAssociatedMethodInfos(PairList.zip(uniformPaths, values));
    }

    /**
     * Returns all collected method infos at the given exact paths and on the given regions for this commit. The cross
     * annotation info is optionally loaded. Files that are not stored in this index are skipped; a region without a
     * method in a stored file causes a {@link StorageException}.
     */
    public Set<AssociatedMethodInfo> getMethodInfosForExactPathsAndRegions(Collection<MethodLocation> methodLocations,
            boolean includeCrossAnnotationInformation) throws StorageException {
        // Grouping fetches each file once, however many locations point into it; the key list and
        // fetched values are aligned by index.
        Map<String, List<MethodLocation>> methodLocationsByUniformPath = methodLocations.stream()
                .collect(Collectors
                        .groupingBy(
                                MethodLocation::getUniformPath));
        List<String> uniformPaths = new ArrayList<>(methodLocationsByUniformPath.keySet());
        List<MethodInfoContainer> values;
        if (includeCrossAnnotationInformation) {
            values = getMethodContainersWithCrossAnnotationInfo(uniformPaths);
        } else {
            values = getMethodContainersWithoutCrossAnnotationInfo(uniformPaths);
        }
        Set<AssociatedMethodInfo> associatedMethodInfos = new HashSet<>();

        for (int i = 0; i < values.size(); i++) {
            String uniformPath = uniformPaths.get(i);
            MethodInfoContainer container = values.get(i);
            // Files that are not stored are skipped without error. A stored file without a method
            // at a requested region aborts the whole call.
            if (container != null) {
                for (MethodLocation methodLocation : methodLocationsByUniformPath.get(uniformPath)) {
                    OffsetBasedRegion region = methodLocation.getRegion();
                    MethodInfo methodInfo = container.getMethodInfo(region);
                    if (methodInfo == null) {
                        throw new StorageException(
                                "No method with region " + region + " found for " + uniformPath);
                    }
                    associatedMethodInfos.add(
                            new AssociatedMethodInfo(uniformPath, region, methodInfo));
                }
            }
        }
        return associatedMethodInfos;
    }

    /**
     * Saves the given method info on the given path at the given region, merged with the container already stored for
     * this path.
     */
    public void setMethodInfo(String uniformPath, OffsetBasedRegion region, MethodInfo methodInfo)
            throws StorageException {
        MethodInfoContainer container = new MethodInfoContainer(region, methodInfo);
        setOrMergeMethodInfoContainer(uniformPath, container);
    }

    /** Stores the given container or merges it with the existing container and stores the result. */
    private void setOrMergeMethodInfoContainer(String uniformPath,
            MethodInfoContainer newValue) throws StorageException {
        // The old container is read together with its cross annotation info, so the info is kept
        // when the merged container overwrites both entries.
        MethodInfoContainer oldValue = readContainerWithCrossAnnotationInfo(uniformPath);
        if (oldValue != null) {
            newValue = MethodInfoContainer.merge(oldValue, newValue);
        }
        setMethodContainer(uniformPath, newValue);
    }

    /** Removes all given methods of the given path. */
    public void removeMethodInfos(String uniformPath, Collection<OffsetBasedRegion> regions)
            throws StorageException {
        MethodInfoContainer container = readContainerWithCrossAnnotationInfo(uniformPath);
        if (container != null) {
            regions.forEach(container::removeMethodInfo);
            // An empty container removes both entries instead of storing an empty one, so emptied
            // files are not returned by prefix scans.
            if (container.isEmpty()) {
                removeValues(Collections.singletonList(uniformPath));
            } else {
                setMethodContainer(uniformPath, container);
            }
        }
    }

    /** Creates the store key for the entry containing serialized cross annotation info. */
    @Nonnull
    @VisibleForTesting
    public static String createCrossAnnotationInfoKey(String pathOrPathPrefix) {
        return CROSS_ANNOTATION_INFO_PREFIX + pathOrPathPrefix;
    }

    /** Creates the store key for the entry containing the serialized method info container. */
    @Nonnull
    @VisibleForTesting
    public static String createMethodInfoContainerKey(String pathOrPathPrefix) {
        return METHOD_INFO_CONTAINER_PREFIX + pathOrPathPrefix;
    }

    /** Removes {@value #METHOD_INFO_CONTAINER_PREFIX} from the given key. */
    private static String removeMethodInfoContainerPrefix(String key) {
        return StringUtils.stripPrefix(key, METHOD_INFO_CONTAINER_PREFIX);
    }

    /** Extracts the distinct file paths from the given delta keys. */
    public static List<String> getUniformPathsFromDelta(List<String> deltaKeys) {
        // Every key must start with the container prefix, because a fixed number of characters is
        // cut off without checking. Keys shorter than the prefix throw. Distinct folds together
        // repeated keys of the same file.
        return deltaKeys.stream().map(key -> key.substring(METHOD_INFO_CONTAINER_PREFIX.length())).distinct()
                .collect(Collectors.toList());
    }

    /** Stores the given container for the given path, replacing any stored container. */
    public void setMethodContainer(String uniformPath, MethodInfoContainer container) throws StorageException {
        setMethodContainers(PairList.from(uniformPath, container));
    }

    /**
     * Stores the given multiple {@link MethodInfoContainer} for the given paths. The cross annotation info is stored in
     * a separate entry.
     */
    public void setMethodContainers(PairList<String, MethodInfoContainer> methodContainersByUniformPath)
            throws StorageException {

        // Two store entries are written per container: the container itself and its cross
        // annotation info.
        PairList<String, byte[]> values =
                new PairList(methodContainersByUniformPath.size() * 2);

        for (Pair<String, MethodInfoContainer> entry : methodContainersByUniformPath) {
            values.add(
                    createMethodInfoContainerKey(entry.getFirst()),
                    entry.getSecond().serializeWithoutCrossAnnotations()
            );
            // The cross annotation entry is always written, even when it carries no info, so a
            // stale entry from an earlier container is overwritten.
            values.add(
                    createCrossAnnotationInfoKey(entry.getFirst()),
                    entry.getSecond().serializeCrossAnnotationInfo()
            );
        }

        store.putWithStrings(values);
    }

    /** Converts the given list of containers to a list of associated method infos. Ignores {@code null} containers. */
    private static List<AssociatedMethodInfo> convertToAssociatedMethodInfos(
            PairList<String, MethodInfoContainer> containers) {
        List<AssociatedMethodInfo> associatedMethodInfos = new ArrayList<>();
        for (Pair<String, MethodInfoContainer> container : containers) {
            if (container.getSecond() == null) {
                continue;
            }
            // A single stored file expands into one associated info per region in its container.
            for (Map.Entry<OffsetBasedRegion, MethodInfo> entry : container.getSecond().entrySet()) {
                associatedMethodInfos
                        .add(new AssociatedMethodInfo(container.getFirst(), entry.getKey(), entry.getValue()));
            }
        }
        return associatedMethodInfos;
    }

    /** Returns a key for the associated table from the given associated method info. */
    public static String makeKeyFromPathAndRegion(AssociatedMethodInfo methodInfo) {
        return makeKeyFromPathAndRegion(methodInfo.getUniformPath(), methodInfo.getAssociatedRegion());
    }

    /** Returns a field key that contains the given path and the region. */
    public static String makeKeyFromPathAndRegion(String uniformPath, OffsetBasedRegion region) {
        // Example: path "a/B.java" with region 10 to 42 gives "a/B.java#!#10#!#42". The parsers
        // below assume that KEY_SEPARATOR_PATTERN matches "#!#".
        return uniformPath + "#!#" + region.getStart() + "#!#" + region.getEnd();
    }

    /**
     * Returns the region that is associated with the given path and region field key, built using
     * {@link #makeKeyFromPathAndRegion(String, OffsetBasedRegion)}.
     */
    public static OffsetBasedRegion getRegion(String key) {
        String[] parts = PartitionIndexBase.KEY_SEPARATOR_PATTERN.split(key);
        // Parts 1 and 2 are read as start and end. A path that itself contains the separator
        // shifts the parts and breaks this parse.
        return new OffsetBasedRegion(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    /**
     * Returns the uniform path from the given path and region field key, built using
     * {@link #makeKeyFromPathAndRegion(String, OffsetBasedRegion)}.
     */
    public static String getUniformPathFromKey(String key) {
        // The limit of 2 splits only at the first separator occurrence, so the path is everything
        // before it.
        return PartitionIndexBase.KEY_SEPARATOR_PATTERN.split(key, 2)[0];
    }

    /**
     * Returns the uniform path and region from the given path and region field key, built using
     * {@link #makeKeyFromPathAndRegion(String, OffsetBasedRegion)}.
     */
    public static Pair<String, OffsetBasedRegion> getUniformPathAndRegionFromKey(String key) {
        return new Pair<>(getUniformPathFromKey(key), getRegion(key));
    }

    /** Returns all entries in this index, including their cross annotation info. */
    public PairList<String, MethodInfoContainer> getAllEntries()
            throws StorageException {
        PairList<String, MethodInfoContainer> entries = getMethodInfoContainerEntriesWithUniformPathPrefix("");
        // Both lists come from the same pair list, so their indices match; the containers are
        // filled in place within the returned entries.
        loadCrossAnnotationInfoIntoMethodContainers(entries.extractFirstList(), entries.getSecondList());
        return entries;
    }

    /** Removes the containers and cross annotation infos of the given paths. */
    public void removeValues(List<String> uniformPaths) throws StorageException {
        // Both the container key and the cross annotation key of each path are removed, so no
        // orphaned "#ca#" entry is left behind.
        ArrayList<String> removalKeys = CollectionUtils.unionList(
                CollectionUtils.map(uniformPaths, MethodInfoIndex::createMethodInfoContainerKey),
                CollectionUtils.map(uniformPaths, MethodInfoIndex::createCrossAnnotationInfoKey)
        );
        store.removeWithStrings(removalKeys);
    }

    /** Returns the uniform paths of all stored method info containers. */
    public List<String> getAllMethodInfoContainerKeys() throws StorageException {
        List<String> result = new ArrayList<>();
        // The empty prefix matches every container key; "#ca#" keys do not carry this prefix and
        // are not listed.
        store.scanKeys(createMethodInfoContainerKey(""),
                (key, value) -> result.add(removeMethodInfoContainerPrefix(StringUtils.bytesToString(key))));
        return result;
    }
}
