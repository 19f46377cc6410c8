package com.melnevo.index.testgap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * The {@link MethodInfo}s of the methods of one file, by the region of the method. The basic values and the cross
 * annotation information of the method infos are serialized separately (see {@link MethodInfoIndex}); both are
 * written in region order, so they can be read back together.
 */
public class MethodInfoContainer {

	/** The method infos by region, in region order. */
	private final TreeMap<OffsetBasedRegion, MethodInfo> methodInfos = new TreeMap<>();

	/** Creates an empty container. */
	private MethodInfoContainer() {
		// filled by the callers
	}

	/** Creates a container holding the method info of one method. */
	public MethodInfoContainer(OffsetBasedRegion region, MethodInfo methodInfo) {
		// Stored under a plain region, so the map never holds a subclass instance as a key.
		methodInfos.put(plainRegion(region), methodInfo);
	}

	/** Returns the method info of the method with the region, or {@code null}. */
	public @Nullable MethodInfo getMethodInfo(OffsetBasedRegion region) {
		// The region is used as given, without normalization; getMethodInfoNoDowncasting
		// normalizes it first.
		return methodInfos.get(region);
	}

	/**
	 * Returns the method info of the method with the region, or {@code null}. Only start and end of the region are
	 * compared, so a subclass of {@link OffsetBasedRegion} (e.g. a match region) finds its method too.
	 */
	public @Nullable MethodInfo getMethodInfoNoDowncasting(OffsetBasedRegion region) {
		return methodInfos.get(plainRegion(region));
	}

	/** Removes the method info of the method with the region. */
	public void removeMethodInfo(OffsetBasedRegion region) {
		methodInfos.remove(plainRegion(region));
	}

	/** Returns whether the container holds no method info. */
	public boolean isEmpty() {
		return methodInfos.isEmpty();
	}

	/** Returns the regions of the methods, in region order. */
	public Set<OffsetBasedRegion> keySet() {
		return methodInfos.keySet();
	}

	/** Returns the regions and method infos, in region order. */
	public Set<Map.Entry<OffsetBasedRegion, MethodInfo>> entrySet() {
		return methodInfos.entrySet();
	}

	/** Returns the method infos of the methods of the file at the uniform path, in region order. */
	public List<AssociatedMethodInfo> getAllMethodInfos(String uniformPath) {
		List<AssociatedMethodInfo> result = new ArrayList<>();
		// A new AssociatedMethodInfo is built for each entry on every call, from the stored method
		// info's values.
		methodInfos.forEach((region, methodInfo) -> result.add(new AssociatedMethodInfo(uniformPath, region, methodInfo)));
		return result;
	}

	/** Returns a container with the method infos of both; where both have a region, the new one's info wins. */
	public static MethodInfoContainer merge(MethodInfoContainer oldContainer, MethodInfoContainer newContainer) {
		MethodInfoContainer merged = new MethodInfoContainer();
		// Old entries go in first so that the new entries overwrite them on equal regions. The
		// inputs are left unchanged, but the result shares their MethodInfo objects.
		merged.methodInfos.putAll(oldContainer.methodInfos);
		merged.methodInfos.putAll(newContainer.methodInfos);
		return merged;
	}

	/** Serializes the regions and the basic values of the method infos (without cross annotation information). */
	public byte[] serializeWithoutCrossAnnotations() throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			// Layout: count, then start, end and the method's own bytes for each method. Example:
			// two methods give 4 bytes of count plus 8 bytes of region each, followed by their
			// info bytes.
			out.writeInt(methodInfos.size());
			for (Map.Entry<OffsetBasedRegion, MethodInfo> entry : methodInfos.entrySet()) {
				out.writeInt(entry.getKey().getStart());
				out.writeInt(entry.getKey().getEnd());
				entry.getValue().serializeWithoutCrossAnnotationsTo(out);
			}
		} catch (IOException e) {
			throw new StorageException("Cannot serialize method infos", e);
		}
		return bytes.toByteArray();
	}

	/** Serializes the cross annotation information of the method infos, in region order. */
	public byte[] serializeCrossAnnotationInfo() throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			// The count is written again so the reader can check that both halves describe the
			// same number of methods; entries carry no region and are matched by position.
			out.writeInt(methodInfos.size());
			for (MethodInfo methodInfo : methodInfos.values()) {
				methodInfo.serializeCrossAnnotationInfo(out);
			}
		} catch (IOException e) {
			throw new StorageException("Cannot serialize cross annotation info", e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Reads a container written by {@link #serializeWithoutCrossAnnotations()}; {@code null} (nothing stored) gives
	 * {@code null}.
	 */
	public static @Nullable MethodInfoContainer deserializeWithoutCrossAnnotations(byte @Nullable [] data)
			throws StorageException {
		if (data == null) {
			return null;
		}
		MethodInfoContainer container = new MethodInfoContainer();
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				// Java evaluates arguments left to right, so start is read before end, matching
				// the write order.
				OffsetBasedRegion region = new OffsetBasedRegion(in.readInt(), in.readInt());
				container.methodInfos.put(region, MethodInfo.deserializeWithoutCrossAnnotationsFrom(in));
			}
		} catch (IOException e) {
			throw new StorageException("Cannot deserialize method infos", e);
		}
		return container;
	}

	/**
	 * Reads cross annotation information written by {@link #serializeCrossAnnotationInfo()} into the method infos of
	 * this container; {@code null} (nothing stored) leaves them as they are.
	 */
	public void deserializeAndAddCrossAnnotationInfo(byte @Nullable [] data) throws StorageException {
		if (data == null) {
			return;
		}
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
			int count = in.readInt();
			// Entries are paired by position in region order, so the count must match the number
			// of stored methods exactly.
			if (count != methodInfos.size()) {
				throw new StorageException("Cross annotation info for " + count + " methods does not fit the "
						+ methodInfos.size() + " stored methods");
			}
			// Values are visited in region order, the order in which serializeCrossAnnotationInfo
			// wrote them.
			for (MethodInfo methodInfo : methodInfos.values()) {
				methodInfo.readCrossAnnotationInfo(in);
			}
		} catch (IOException e) {
			throw new StorageException("Cannot deserialize cross annotation info", e);
		}
	}

	/** Returns a plain region with the start and end of the region. */
	private static OffsetBasedRegion plainRegion(OffsetBasedRegion region) {
		return new OffsetBasedRegion(region.getStart(), region.getEnd());
	}
}
