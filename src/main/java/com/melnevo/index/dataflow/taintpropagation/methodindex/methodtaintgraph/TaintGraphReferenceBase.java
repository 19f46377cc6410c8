package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * A value in a {@link MethodTaintGraph}: one (SSA) version of a variable, parameter, field, source, call argument or
 * return value of a method. Its data flow identity ({@link #getDataflowKey()}) consists of type, method, name and SSA
 * number; two references that differ only in their location stand for the same data flow.
 */
public abstract class TaintGraphReferenceBase implements Serializable, Comparable<TaintGraphReferenceBase> {

	private static final long serialVersionUID = 1L;

	/** Orders by data flow identity, then by location. */
	private static final Comparator<TaintGraphReferenceBase> ORDER = Comparator
			.comparing(TaintGraphReferenceBase::getDataflowKey)
			.thenComparingInt(reference -> reference.location == null ? -1 : reference.location.getRawStartOffset());

	/** The kind of value. */
	private final ETaintGraphReferenceType type;

	/** The name of the variable, parameter, field or source. */
	private final String referenceName;

	/** The location in the code, or {@code null} if there is none (e.g. a field's value on method entry). */
	private final @Nullable TextRegionLocation location;

	/** The SSA number, which tells apart the versions of one name in the method. */
	private final int ssa;

	/** The identifier of the method whose graph holds the reference. */
	private final String methodIdentifier;

	/** Constructor. */
	protected TaintGraphReferenceBase(ETaintGraphReferenceType type, String referenceName,
			@Nullable TextRegionLocation location, int ssa, String methodIdentifier) {
		this.type = type;
		this.referenceName = referenceName;
		this.location = location;
		this.ssa = ssa;
		this.methodIdentifier = methodIdentifier;
	}

	/** Returns the kind of value. */
	public ETaintGraphReferenceType getType() {
		return type;
	}

	/** Returns the name of the variable, parameter, field or source. */
	public String getReferenceName() {
		return referenceName;
	}

	/** Returns the SSA number. */
	protected int getSsa() {
		return ssa;
	}

	/** Returns the data flow identity: type, method, name and SSA number (without the location). */
	public String getDataflowKey() {
		// Example: a variable x in SSA version 2 of method m gives "VARIABLE m x#2". Subclasses
		// append to this key, and ordering, equality and hashing all go through the override.
		return type + " " + methodIdentifier + " " + referenceName + "#" + ssa;
	}

	@Override
	public int compareTo(TaintGraphReferenceBase other) {
		// Uses the overridden getDataflowKey of the subclass, so subclass suffixes take part in
		// the order.
		return ORDER.compare(this, other);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// Exact class comparison keeps the relation symmetric between the subclasses.
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		TaintGraphReferenceBase otherReference = (TaintGraphReferenceBase) other;
		// Unlike the data flow key, equality also needs the same location, so one data flow seen
		// at two places gives two distinct references.
		return getDataflowKey().equals(otherReference.getDataflowKey())
				&& Objects.equals(location, otherReference.location);
	}

	@Override
	public int hashCode() {
		// Hashes the same two parts that equals compares.
		return Objects.hash(getDataflowKey(), location);
	}

	@Override
	public String toString() {
		return getDataflowKey();
	}
}
