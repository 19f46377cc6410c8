package com.melnevo.index.testimpact;

import com.google.common.base.Preconditions;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.utils.StringPoolDeserializer;
import com.melnevo.index.utils.StringPoolSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Holds a set of {@link MethodId}s refering to a certain state in the version history.
 */
public class MethodSet implements Serializable, Iterable<MethodId> {

	private static final long serialVersionUID = 1L;

	/** The timestamp of the commit this test table is based on */
	private final long timestamp;

	/** Method locations that are covered by the currently executing test */
	private final Set<MethodId> methods;

	/** Create a new empty body with the given commit timestamp */
	MethodSet(long timestamp) {
		this.timestamp = timestamp;
		this.methods = new HashSet<>();
	}

	/** Create a new body with the given commit timestamp and base set of methods */
	MethodSet(long timestamp, Set<MethodId> methodIds) {
		// The given set is kept as is, not copied, so later changes to this MethodSet are seen by
		// the caller's set and the reverse.
		this.timestamp = timestamp;
		this.methods = methodIds;
	}

	/** Clone constructor */
	private MethodSet(MethodSet sourceMethods) {
		this.timestamp = sourceMethods.timestamp;
		// The set is copied so that changes to the clone, such as the removal in
		// getRelativeComplement, leave the source unchanged.
		this.methods = new HashSet<>(sourceMethods.methods);
	}

	/** Returns the relative complement {@code a - b} */
	/* package */ static MethodSet getRelativeComplement(MethodSet a, MethodSet b) {
		// Works on a copy of a, so neither argument is changed; the timestamp is a's.
		MethodSet complement = new MethodSet(a);
		complement.methods.removeAll(b.methods);
		return complement;
	}

	/**
	 * Merges the given two MethodBodies by keeping the oldest timestamp of those two and joining their covered methods
	 * to a single set.
	 */
	public static MethodSet merge(MethodSet a, MethodSet b) {
		// A null argument yields the other argument itself, not a copy; two nulls yield null.
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}

		// The result shares a's set, so adding b's methods also changes a; only b stays unchanged.
		// Example: timestamps 5 and 3 give 3.
		MethodSet result = new MethodSet(Math.min(a.getTimestamp(), b.getTimestamp()), a.methods);
		result.methods.addAll(b.methods);
		return result;
	}

	/** Adds the given method to the coverage of the current test */
	public void add(MethodId method) {
		methods.add(method);
	}

	/** Adds the given methods to the coverage of the current test */
	public void addAll(Collection<MethodId> method) {
		methods.addAll(method);
	}

	/** Removes the given methods, returns whether any were removed */
	public boolean removeAll(Collection<MethodId> methods) {
		return this.methods.removeAll(methods);
	}

	@Override
	public @Nonnull Iterator<MethodId> iterator() {
		return methods.iterator();
	}

	/** Returns an immutable set containing all methods of this MethodSet */
	public Set<MethodId> toSet() {
		return Collections.unmodifiableSet(methods);
	}

	/** Returns the timestamp on which the test was executed */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Transforms and potentially filters out covered methods in-place. The result are the methods for which the given
	 * transformation succeeded, i.e. which produced a non-empty output. Returns whether or not the resulting set of
	 * covered methods differs from the current one.
	 */
	public <E extends Exception> boolean transform(
			CollectionUtils.FunctionWithException<MethodId, Optional<MethodId>, E> mapping) throws E {
		// Mapped results are collected and added only after the loop, because adding to the set
		// while iterating over it would make the iterator fail.
		List<MethodId> mappedMethods = new ArrayList<>(methods.size());
		boolean hadChanges = false;
		Iterator<MethodId> i = methods.iterator();
		while (i.hasNext()) {
			MethodId method = i.next();
			Optional<MethodId> mappedMethod = mapping.apply(method);
			mappedMethod.ifPresent(mappedMethods::add);
			// A method is removed when it maps to nothing or to a different id; when it maps to
			// itself it is kept and no change is reported.
			if (mappedMethod.isEmpty() || !method.equals(mappedMethod.get())) {
				hadChanges = true;
				i.remove();
			}
		}
		// Duplicates merge here: if two methods map to the same id, or a method maps to one that
		// is already present, the set holds it only once.
		methods.addAll(mappedMethods);
		return hadChanges;
	}

	/** Returns a set of all {@link MethodId} in this table. */
	public Set<MethodId> getMethodKeys() {
		// Unlike toSet, this goes through CollectionUtils; both give a read-only view of the live
		// set, not a copy.
		return CollectionUtils.asUnmodifiable(methods);
	}

	/** Returns whether there are any method locations covered by this object. */
	public boolean isEmpty() {
		return methods.isEmpty();
	}

	/** Serializes this table into an array of bytes */
	/* package */ byte[] serialize() {
		// Uniform paths are registered in the string pool first, so that serializeData can write
		// them as pool references.
		MethodSetSerializer methodSetSerializer = new MethodSetSerializer();
		for (MethodId method : methods) {
			methodSetSerializer.addString(method.getUniformPath());
		}
		return methodSetSerializer.serialize();
	}

	/** Second level serializer which writes the attributes of this instance to a byte stream. */
	private class MethodSetSerializer extends StringPoolSerializer {

		@Override
		protected void serializeData(DataOutputStream dos) throws IOException {
			// Layout: timestamp (long), count (int), then for each method its pooled path and its
			// id (long). MethodSetDeserializer must read in exactly this order.
			dos.writeLong(MethodSet.this.timestamp);
			dos.writeInt(MethodSet.this.methods.size());
			for (MethodId method : MethodSet.this.methods) {
				writeString(method.getUniformPath(), dos);
				dos.writeLong(method.getId());
			}
		}
	}

	/** Reverses the serialization done by {@link #serialize()} */
	/* package */ static MethodSet deserialize(byte[] data) {
		if (data == null) {
			return null;
		}
		// A one-element array is used as an out parameter, because the result is only produced
		// inside the deserializeData callback.
		MethodSet[] result = new MethodSet[1];
		new MethodSetDeserializer(result).deserialize(data);
		return result[0];
	}

	/** Second level deserializer which restores the attributes of this instance from a byte stream. */
	private static class MethodSetDeserializer extends StringPoolDeserializer {
		private final MethodSet[] result;

		private MethodSetDeserializer(MethodSet[] result) {
			// The holder must be non-null and of length 1, since only index 0 is written.
			Preconditions.checkArgument(result != null && result.length == 1);
			this.result = result;
		}

		@SuppressWarnings("resource")
		@Override
		protected void deserializeData(DataInputStream din) throws IOException {
			long timestamp = din.readLong();
			int count = din.readInt();
			Set<MethodId> methods = new HashSet<>();
			for (int i = 0; i < count; i++) {
				// The path is read before the id, matching the write order; the arguments are
				// evaluated left to right.
				MethodId methodId = MethodIdPool.getOrCreate(readString(din), (int) din.readLong());
				methods.add(methodId);
			}
			result[0] = new MethodSet(timestamp, methods);
		}
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
