package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

/**
 * Identifies a method by the uniform path of its file and a number that is unique within that file. The numbers are
 * handed out by the method id mappings (see {@link MethodIdMap}); use {@link MethodIdPool} to get a shared instance.
 */
public class MethodId implements Comparable<MethodId>, Serializable {

	private static final long serialVersionUID = 1L;

	/** Orders by uniform path, then by id. */
	private static final Comparator<MethodId> COMPARATOR = Comparator.comparing(MethodId::getUniformPath)
			.thenComparingInt(MethodId::getId);

	/** The uniform path of the file of the method. */
	private final String uniformPath;

	/** The number of the method within its file. */
	private final int id;

	/** Constructor. */
	public MethodId(String uniformPath, int id) {
		// Neither value is checked. A null uniform path would throw in equals and compareTo.
		this.uniformPath = uniformPath;
		this.id = id;
	}

	/** Returns the uniform path of the file of the method. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the number of the method within its file. */
	public int getId() {
		return id;
	}

	/** Returns the key of the method in indexes: uniform path and number, separated by "#!#". */
	public String toIndexKey() {
		// The index key uses "#!#" while toString uses "#"; for example path "a/B.java" with id 3
		// gives "a/B.java#!#3". Keys already stored depend on this format.
		return uniformPath + "#!#" + id;
	}

	@Override
	public int compareTo(MethodId other) {
		return COMPARATOR.compare(this, other);
	}

	@Override
	public boolean equals(Object other) {
		// Equality uses the same two fields as compareTo and hashCode, so sorted and hashed
		// collections agree.
		return other instanceof MethodId && id == ((MethodId) other).id
				&& uniformPath.equals(((MethodId) other).uniformPath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, id);
	}

	@Override
	public String toString() {
		return uniformPath + "#" + id;
	}
}
