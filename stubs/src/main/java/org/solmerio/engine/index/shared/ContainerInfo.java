// Stand-in for the host engine's org.solmerio.engine.index.shared.ContainerInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

/** A directory (container) of a resource tree and the uniform paths of its children. */
public class ContainerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the container. */
	private final String uniformPath;

	/** The uniform paths of the children (files and containers). */
	private final Set<String> children = new TreeSet<>();

	/** Creates an empty container. */
	public ContainerInfo(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** The content hashes of the children that are elements (files), by uniform path. */
	private final Map<String, String> elementHashes = new HashMap<>();

	/** For the children that are containers, the path below them all their elements share, by uniform path. */
	private final Map<String, String> containerCommonPrefixes = new HashMap<>();

	/** Adds (or updates) a child element (file) with the hash of its content. */
	public void insertOrUpdateChildElementWithHash(String childPath, String hash) {
		children.add(childPath);
		containerCommonPrefixes.remove(childPath);
		elementHashes.put(childPath, hash);
	}

	/** Adds (or updates) a child container with the path below it that all its elements share. */
	public void insertOrUpdateChildContainer(String childPath, String commonPrefix) {
		children.add(childPath);
		elementHashes.remove(childPath);
		containerCommonPrefixes.put(childPath, commonPrefix);
	}

	/** Removes the children whose uniform paths match. */
	public void removeMatchingChildren(Predicate<String> filter) {
		children.removeIf(filter);
		elementHashes.keySet().removeIf(filter);
		containerCommonPrefixes.keySet().removeIf(filter);
	}

	/** Returns the uniform paths of the children. */
	public Set<String> getChildren() {
		return children;
	}

	@Override
	public String toString() {
		return uniformPath + children;
	}
}
