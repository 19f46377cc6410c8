/*
 * Resolves uniform paths under one fixed prefix to container listings and resource types by
 * reading the keys of a serialization-based value index that subclasses open. Each public method
 * strips a trailing slash from the path, obtains the index from openIndex and hands both to a
 * private resolver. Every resolver first calls getNamesForPath, which turns the path into a key
 * prefix, fetches the matching keys and prepends the prefix again to get full names. Those names
 * are grouped by what UniformPathUtils.extractProject returns for their remainder below the query
 * path. The groups become ContainerInfo children or entries in a child-type map. A path whose only
 * name is itself counts as a leaf.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Subclasses supply only the index and its path prefix; no other state is kept, and each public
 * call invokes openIndex again.
 */
public abstract class IssueResourceResolutionStrategyBase extends ResourceResolutionStrategyBase implements IResourceResolutionStrategy {
    @Override
    public ContainerInfo getContainerInfoForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption) throws StorageException {
        // Yields null when nothing lies below the path or when the path is itself a single leaf
        // key.
        return getContainerInfoForPath(stripPath(uniformPath), openIndex(null));
    }

    @Override
    public List<ContainerInfo> getContainerInfosForPaths(List<UniformPath> uniformPaths,
                                                         HistoryAccessOption historyAccessOption) throws StorageException {
        // Results keep the input order and may hold null entries for leaves or unknown paths; each
        // path opens the index on its own.
        List<ContainerInfo> containerInfos = new ArrayList<>();
        for (UniformPath uniformPath : uniformPaths) {
            containerInfos.add(getContainerInfoForPath(uniformPath, null));
        }
        return containerInfos;
    }

    @Override
    public EResourceType getResourceTypeForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption) throws StorageException {
        return getResourceTypeForPath(stripPath(uniformPath), openIndex(null));
    }

    @Override
    public PairList<String, EResourceType> getResourceTypesForPaths(List<UniformPath> uniformPaths,
                                                                    HistoryAccessOption historyAccessOption) throws StorageException {
        // Each pair holds the slash-stripped path string and its resolved type, in input order.
        PairList<String, EResourceType> resourceTypes = new PairList<>();
        for (UniformPath uniformPath : uniformPaths) {
            resourceTypes.add(stripPath(uniformPath), getResourceTypeForPath(uniformPath, null));
        }
        return resourceTypes;
    }

    @Override
    public Map<String, EResourceType> getResourceChildTypesForPath(UniformPath uniformPath, boolean includeChildFullPath, HistoryAccessOption historyAccessOption) throws StorageException {
        // Child names are relative to the path unless includeChildFullPath is set.
        return getChildResourceTypesForPath(stripPath(uniformPath), includeChildFullPath, openIndex(null));
    }

    private <T extends Serializable> ContainerInfo getContainerInfoForPath(String path,
                                                                           SerializationBasedValueIndexBase<T> index) throws StorageException {
        Set<String> names = getNamesForPath(path, index);
        // A file never gets a ContainerInfo: the sole name being the path itself is treated like
        // finding nothing.
        if (isEmptyOrContainsExactly(names, path)) {
            return null;
        }

        // Example: for query P/a with names P/a/b/c and P/a/b/d, the remainders b/c and b/d are
        // grouped by the key extractProject derives from each.
        Map<String, List<String>> grouped = names.stream()
                .collect(Collectors.groupingBy(name -> extractPlainName(path, name)));

        ContainerInfo container = new ContainerInfo(path);

        for (Map.Entry<String, List<String>> entry : grouped.entrySet()) {
            appendContainerEntry(entry.getKey(), entry.getValue(), path, container);
        }
        return container;
    }

    private <T extends Serializable> EResourceType getResourceTypeForPath(String path, SerializationBasedValueIndexBase<T> index)
            throws StorageException {
        // The bare prefix is the root: it is a container as soon as the index holds any key,
        // without looking at nesting.
        if (getPathPrefix().equals(path)) {
            if (index.getAllKeys().isEmpty()) {
                return EResourceType.UNKNOWN;
            }
            return EResourceType.CONTAINER;
        }

        Set<String> names = getNamesForPath(path, index);
        if (names.isEmpty()) {
            return EResourceType.UNKNOWN;
        }
        // FILE only when the sole name equals the path; a single deeper name, such as P/a/b under
        // query P/a, still gives CONTAINER.
        if (names.size() == 1 && names.contains(path)) {
            return EResourceType.FILE;
        }
        return EResourceType.CONTAINER;
    }

    private <T extends Serializable> Map<String, EResourceType> getChildResourceTypesForPath(String path,
                                                                                            boolean includeChildFullPath, SerializationBasedValueIndexBase<T> index) throws StorageException {
        Set<String> names = getNamesForPath(path, index);
        if (isEmptyOrContainsExactly(names, path)) {
            return Collections.emptyMap();
        }

        Map<String, List<String>> grouped = names.stream()
                .collect(Collectors.groupingBy(name -> extractPlainName(path, name)));

        Map<String, EResourceType> result = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : grouped.entrySet()) {
            String name = entry.getKey();
            if (includeChildFullPath) {
                name = path + UniformPathUtils.SEPARATOR + entry.getKey();
            }
            // A one-name group is reported as FILE under that name's remainder (or full name),
            // which can span several levels, e.g. b/c for P/a/b/c. Groups of two or more become
            // containers keyed by the group name.
            if (entry.getValue().size() == 1) {
                result.put(determineCorrectEntryName(entry.getValue().get(0), path, includeChildFullPath), EResourceType.FILE);
            } else {
                result.put(name, EResourceType.CONTAINER);
            }
        }
        return result;
    }

    /** Returns all prefixed {@link IssueMetricDescriptor} keys for the given path. */
    private <T extends Serializable> Set<String> getNamesForPath(String path, SerializationBasedValueIndexBase<T> index)
            throws StorageException {
        // The bare prefix is turned into its separator form so it passes the startsWith check and
        // maps to an empty key prefix that matches every key.
        String pathPrefix = getPathPrefix();
        String pathPrefixWithSeparator = getPathPrefixWithSeparator();
        if (pathPrefix.equals(path)) {
            path = pathPrefixWithSeparator;
        }
        // Paths outside this index's prefix resolve to nothing.
        if (!path.startsWith(pathPrefixWithSeparator)) {
            return Collections.emptySet();
        }

        String pathWithSlash = StringUtils.stripPrefix(path, pathPrefixWithSeparator);
        // The trailing separator keeps P/a from matching keys of a sibling such as ab/x; the root
        // keeps the empty string so that all keys match.
        if (!pathWithSlash.isEmpty()) {
            pathWithSlash = StringUtils.ensureEndsWith(pathWithSlash, UniformPathUtils.SEPARATOR);
        }

        List<String> keys = index.getKeysStartingWith(pathWithSlash);
        // Index keys lack the prefix, so it is added back; e.g. key a/b/c becomes P/a/b/c.
        Set<String> names = keys.stream().map(key -> pathPrefixWithSeparator + key).collect(Collectors.toSet());
        if (names.isEmpty()) {
            // With no descendants, a non-root path can still be a leaf: if its own key a/b holds a
            // value, the path itself is returned as the only name.
            if (!path.equals(pathPrefixWithSeparator) && index.getValue(StringUtils.stripSuffix(pathWithSlash, UniformPathUtils.SEPARATOR)) != null) {
                return Collections.singleton(path);
            }
            return Collections.emptySet();
        }
        return names;
    }

    /**
     * Picks the map key for a FILE child: the full name, or the name relative to the query path.
     */
    private static String determineCorrectEntryName(String fullEntryName, String queryPath, boolean includeChildFullPath) {
        if (includeChildFullPath) {
            return fullEntryName;
        } else {
            return stripOffQueryPathAndSeparator(fullEntryName, queryPath);
        }
    }

    /**
     * True for no names or a lone name equal to the path, i.e. nothing to list as children.
     */
    private static boolean isEmptyOrContainsExactly(Set<String> names, String path) {
        return names.isEmpty() || (names.size() == 1 && names.contains(path));
    }

    /**
     * A lone name equal to path/name becomes a leaf element with the fixed hash "1". Anything else
     * becomes a child container carrying the common prefix of its names below path/name.
     */
    private static void appendContainerEntry(String name, List<String> childNames, String path, ContainerInfo container) {
        String fullPath = path + UniformPathUtils.SEPARATOR + name;
        if (childNames.size() == 1 && childNames.contains(fullPath)) {
            container.insertOrUpdateChildElementWithHash(fullPath, "1");
        } else {
            container.insertOrUpdateChildContainer(fullPath, determineCommonPrefix(childNames, fullPath + UniformPathUtils.SEPARATOR));
        }
    }

    /**
     * Determines the common prefix that is shared among all projects that have the given name.
     * Assumes that the given path is the longest common prefix (includes projectId).
     */
    private static String determineCommonPrefix(List<String> childNames, String commonPrefix) {
        // Strips path/name/ from each child, then moves all remainders to their parents in
        // lock-step until at most one distinct value is left; e.g. x/y/a and x/y/b both become x/y
        // after one round. A one-name group returns its remainder unchanged.
        Set<String> reduced = childNames.stream().map(name -> StringUtils.stripPrefix(name, commonPrefix))
                .collect(Collectors.toSet());
        while (reduced.size() > 1) {
            reduced = reduced.stream()
                    .map(UniformPathUtils::getParentPath)
                    .collect(Collectors.toSet());
        }
        return CollectionUtils.getAny(reduced);
    }

    /**
     * The grouping key comes from extractProject applied to the name after the query path and
     * separator are removed.
     */
    private static String extractPlainName(String queryPath, String name) {
        return UniformPathUtils.extractProject(stripOffQueryPathAndSeparator(name, queryPath));
    }

    /**
     * Example: name P/a/b/c with query P/a gives b/c.
     */
    private static String stripOffQueryPathAndSeparator(String name, String queryPath) {
        String adjustedName = name;
        adjustedName = StringUtils.stripPrefix(adjustedName, queryPath);
        return StringUtils.stripPrefix(adjustedName, UniformPathUtils.SEPARATOR);
    }

    /**
     * Opens the required index.
     */
    protected abstract SerializationBasedValueIndexBase<IssueMetricDescriptor> openIndex(HistoryAccessOption historyAccessOption) throws StorageException;

    /**
     * Returns the path-prefix that indicates the name of the index.
     */
    protected abstract String getPathPrefix();

    /**
     * Marks the boundary between the prefix and the index keys, and serves as the root form of the
     * prefix.
     */
    private String getPathPrefixWithSeparator() {
        return getPathPrefix() + UniformPathUtils.SEPARATOR;
    }
}
