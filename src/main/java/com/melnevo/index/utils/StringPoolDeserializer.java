package com.melnevo.index.utils;

import com.melnevo.commons.utils.StringPool;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * String pool aware deserialization. Passing byte arrays that are not generated using {@link StringPoolSerializer} may
 * result in undefined behaviour.
 */
public abstract class StringPoolDeserializer {

	private final List<String> stringPool = new ArrayList<>();

	public void deserialize(byte[] content) {
		try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(content))) {
			// The pool must be read before the data, because the data refers to pool entries by
			// position.
			deserializeStringPool(din);
			deserializeData(din);
		} catch (IOException e) {
			throw new AssertionError("Working in memory should not allow this!", e);
		}
	}

	private void deserializeStringPool(DataInputStream din) throws IOException {
		int stringPoolSize = din.readInt();
		for (int i = 0; i < stringPoolSize; i++) {
			// Interning lets equal strings across deserialized objects share one instance.
			stringPool.add(StringPool.intern(din.readUTF()));
		}
	}

	protected abstract void deserializeData(DataInputStream din) throws IOException;

	/** Reads a string pool index and returns the pooled string, or {@code null} for the null marker. */
	protected String readString(DataInputStream din) throws IOException {
		// Minus one matches the serializer's null marker. Any other index must lie within the pool
		// read above.
		int index = din.readInt();
		if (index == -1) {
			return null;
		}
		return stringPool.get(index);
	}
}
