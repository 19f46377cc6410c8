/*
 * Resolves paths under a query-path prefix against a key-value index of stored query descriptors:
 * it tells whether a path is a file, a container or unknown, and lists a container's children.
 * Each public method strips the uniform path, opens the subclass's index and works on the set of
 * full names that getNamesForPath finds below the path. Those names are grouped by the key
 * extractPlainName derives from them, and each group becomes a file or container child. Subclasses
 * supply only the index and the prefix; the history option that callers pass is not used.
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

import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public abstract class IssueResourceResolutionStrategyBase extends ResourceResolutionStrategyBase
		implements IResourceResolutionStrategy {
	@Override
	public ContainerInfo getContainerInfoForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return getContainerInfoForPath(stripPath(uniformPath), openIndex());
	}

	@Override
	public List<ContainerInfo> getContainerInfosForPaths(List<UniformPath> uniformPaths,
			HistoryAccessOption historyAccessOption) throws StorageException {
		List<ContainerInfo> containerInfos = new ArrayList<>();
		// Each path is resolved on its own, opening the index once per path; entries keep input
		// order and are null for paths that are leaves or unknown.
		for (UniformPath uniformPath : uniformPaths) {
			containerInfos.add(getContainerInfoForPath(uniformPath, null));
		}
		return containerInfos;
	}

	@Override
	public EResourceType getResourceTypeForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return getResourceTypeForPath(stripPath(uniformPath), openIndex());
	}

	@Override
	public Map<String, EResourceType> getResourceChildTypesForPath(UniformPath uniformPath,
			boolean includeChildFullPath, HistoryAccessOption historyAccessOption) throws StorageException {
		return getChildResourceTypesForPath(stripPath(uniformPath), includeChildFullPath, openIndex());
	}

	/** Returns the {@link ContainerInfo} for the passed uniform path. */
	private <T extends Serializable> ContainerInfo getContainerInfoForPath(String path, SerializationBasedValueIndex<T> index)
			throws StorageException {
		Set<String> names = getNamesForPath(path, index);
		// A path with no names below it, or whose only name is itself (a leaf query), has no
		// container info, so null is returned.
		if (isEmptyOrContainsExactly(names, path)) {
			return null;
		}
		Map<String, List<String>> grouped = names.stream()
				.collect(Collectors.groupingBy(name -> extractPlainName(path, name)));

		ContainerInfo container = new ContainerInfo(path);
		for (Map.Entry<String, List<String>> entry : grouped.entrySet()) {
			appendContainerEntry(entry.getKey(), entry.getValue(), path, container);
		}
		return container;
	}

	/** Returns the {@link EResourceType} for a uniform path. */
	private <T extends Serializable> EResourceType getResourceTypeForPath(String path,
			SerializationBasedValueIndex<T> index) throws StorageException {
		// The bare prefix is the root container; it counts as unknown only while the index has no
		// keys at all.
		if (getPathPrefix().equals(path)) {
			if (index.getAllKeys().isEmpty()) {
				return EResourceType.UNKNOWN;
			} else {
				return EResourceType.CONTAINER;
			}
		}
		Set<String> names = getNamesForPath(path, index);
		if (names.isEmpty()) {
			return EResourceType.UNKNOWN;
		} else if (names.size() == 1 && names.contains(path)) {
			return EResourceType.FILE;
		}
		return EResourceType.CONTAINER;
	}

	private <T extends Serializable> Map<String, EResourceType> getChildResourceTypesForPath(String path,
			boolean includeChildFullPath, SerializationBasedValueIndex<T> index) throws StorageException {
		Set<String> names = getNamesForPath(path, index);
		if (isEmptyOrContainsExactly(names, path)) {
			return Collections.emptyMap();
		}
		Map<String, List<String>> grouped = names.stream()
				.collect(Collectors.groupingBy(name1 -> extractPlainName(path, name1)));

		Map<String, EResourceType> result = new HashMap<>();
		for (Map.Entry<String, List<String>> entry : grouped.entrySet()) {
			String name = entry.getKey();
			if (includeChildFullPath) {
				name = path + UniformPathUtils.SEPARATOR + entry.getKey();
			}
			// A group with a single name is reported as a file under that name's own path,
			// relative or full, even if it lies deeper than the group key; larger groups are
			// containers under the key.
			if (entry.getValue().size() == 1) {
				result.put(determineCorrectEntryName(entry.getValue().get(0), path, includeChildFullPath),
						EResourceType.FILE);
			} else {
				result.put(name, EResourceType.CONTAINER);
			}
		}
		return result;
	}

	private <T extends Serializable> Set<String> getNamesForPath(String path, SerializationBasedValueIndex<T> index)
			throws StorageException {
		String pathPrefix = getPathPrefix();
		String pathPrefixWithSeparator = getPathPrefixWithSeparator();
		// The bare prefix is treated as prefix plus separator, so the index is queried with an
		// empty key prefix and every key matches.
		if (pathPrefix.equals(path)) {
			path = pathPrefixWithSeparator;
		}
		if (!path.startsWith(pathPrefixWithSeparator)) {
			return Collections.emptySet();
		}
		// Index keys are stored without the prefix; with prefix "Q", the path "Q/a" becomes the
		// key prefix "a/", which matches "a/b" but neither "ab" nor "a" itself.
		String pathWithSlash = StringUtils.stripPrefix(path, pathPrefixWithSeparator);
		if (!pathWithSlash.isEmpty()) {
			pathWithSlash = StringUtils.ensureEndsWith(pathWithSlash, UniformPathUtils.SEPARATOR);
		}
		List<String> keys = index.getKeysStartingWith(pathWithSlash);
		Set<String> names = keys.stream().map(key -> pathPrefixWithSeparator + key).collect(Collectors.toSet());
		// With no keys below it, the path is a leaf only if its own key, without the trailing
		// separator, holds a value; the root never counts as a leaf.
		if (names.isEmpty()) {
			if (!path.equals(pathPrefixWithSeparator)
					&& index.getValue(StringUtils.stripSuffix(pathWithSlash, UniformPathUtils.SEPARATOR)) != null) {
				return Collections.singleton(path);
			}
			return Collections.emptySet();
		}
		return names;
	}

	/**
	 * Determine the correct name of a child container/file. This depends on whether
	 * we should include the full path or just a relative path. In the first case we
	 * do nothing, and in the second we strip off the query path and separator.
	 */
	private static String determineCorrectEntryName(String fullEntryName, String queryPath,
			boolean includeChildFullPath) {
		if (includeChildFullPath) {
			return fullEntryName;
		}
		return stripOffQueryPathAndSeparator(fullEntryName, queryPath);
	}

	/**
	 * Strip off the passed query path as well as the following path separator
	 */
	private static String stripOffQueryPathAndSeparator(String name, String queryPath) {
		String adjustedName = name;
		// For example, the name "Q/a/b" with query path "Q/a" becomes "b", and with query path "Q"
		// it becomes "a/b".
		adjustedName = StringUtils.stripPrefix(adjustedName, queryPath);
		return StringUtils.stripPrefix(adjustedName, UniformPathUtils.SEPARATOR);
	}

	private static boolean isEmptyOrContainsExactly(Set<String> names, String path) {
		// && binds tighter than ||, so this is true for an empty set or for a set holding only the
		// path: an unknown path or a leaf.
		return names.isEmpty() || names.size() == 1 && names.contains(path);
	}

	private static void appendContainerEntry(String name, List<String> childNames, String path,
			ContainerInfo container) {
		String fullPath = path + UniformPathUtils.SEPARATOR + name;
		// A group whose only member is the child path itself is a leaf query and gets a fixed hash
		// of "1"; otherwise the child is a container.
		if (childNames.size() == 1 && childNames.contains(fullPath)) {
			container.insertOrUpdateChildElementWithHash(fullPath, "1");
		} else {
			container.insertOrUpdateChildContainer(fullPath,
					determineCommonPrefix(childNames, fullPath + UniformPathUtils.SEPARATOR));
		}
	}

	private static String determineCommonPrefix(List<String> childNames, String commonPrefix) {
		Set<String> reduced = childNames.stream()
				.map(name -> StringUtils.stripPrefix(name, commonPrefix))
				.collect(Collectors.toSet());
		// Each round replaces every remainder with its parent path, merging those that share a
		// parent, until at most one value is left; children "Q/a/x/1" and "Q/a/x/2" under "Q/a"
		// reduce to "x/1" and "x/2", then to their parent "x".
		while (reduced.size() > 1) {
			reduced = reduced.stream()
					.map(UniformPathUtils::getParentPath)
					.collect(Collectors.toSet());
		}
		return CollectionUtils.getAny(reduced);
	}

	private static String extractPlainName(String queryPath, String name) {
		return UniformPathUtils.extractProject(stripOffQueryPathAndSeparator(name, queryPath));
	}

	/** Returns the storage index for the implementation. */
	protected abstract SerializationBasedValueIndex<StoredQueryDescriptor> openIndex() throws StorageException;

	/**
	 * The prefix every handled path must start with, followed by the separator; the prefix alone
	 * names the root, and index keys are stored with it removed.
	 */
	protected abstract String getPathPrefix();

	private String getPathPrefixWithSeparator() {
		return getPathPrefix() + UniformPathUtils.SEPARATOR;
	}
}
