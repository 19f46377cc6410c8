// Stand-in for the host engine's org.solmerio.engine.index.shared.ContainerInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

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

	/** Returns the uniform paths of the children. */
	public Set<String> getChildren() {
		return children;
	}

	@Override
	public String toString() {
		return uniformPath + children;
	}
}
