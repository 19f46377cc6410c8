package com.melnevo.index.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * String pool aware serialization. {@link StringPoolDeserializer} should be used for reading serialized data.
 */
public abstract class StringPoolSerializer {

	/** Marker indicating {@code null}. */
	/* package */ static final int NULL_MARKER = -1;

	private final List<String> stringPool = new ArrayList<>();
	private final Map<String, Integer> stringPoolIndex = new HashMap<>();

	/**
	 * Inserts the given string to the string pool to make sure it is written in the beginning of the serialized data.
	 * Writing the string will be performed by implementing {@link #serializeData(DataOutputStream)} with
	 * {@link #writeString(String, DataOutputStream)}, which will refer to the global pool.
	 */
	public void addString(String string) {
		// A null or duplicate string is ignored, so each string gets exactly one stable position.
		if (string != null && !stringPoolIndex.containsKey(string)) {
			stringPoolIndex.put(string, stringPool.size());
			stringPool.add(string);
		}
	}

	/** @return serialized contents of this object. */
	public byte[] serialize() {
		// The layout is the pool size, then each pool string, then the subclass data. The
		// deserializer reads in the same order.
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos)) {
			serializeStringPool(dos);
			serializeData(dos);
			// Flushing before reading the byte buffer ensures all written data is included.
			dos.flush();
			return baos.toByteArray();
		} catch (IOException e) {
			throw new AssertionError("Working in memory should not allow this!", e);
		}
	}

	/** Implementors should write data to the given {@link DataOutputStream}. */
	protected abstract void serializeData(DataOutputStream dos) throws IOException;

	/** Writes the string pool index of the given string, or {@link #NULL_MARKER} for {@code null}. */
	protected void writeString(String string, DataOutputStream dos) throws IOException {
		if (string == null) {
			dos.writeInt(NULL_MARKER);
			return;
		}
		Integer index = stringPoolIndex.get(string);
		// Every non-null string has to be added through the add-string method before
		// serialization. Otherwise this assertion fails.
		CCSMAssert.isNotNull(index, "String must be inserted to the pool before-hand!");

		dos.writeInt(index);
	}

	private void serializeStringPool(DataOutputStream dos) throws IOException {
		dos.writeInt(stringPool.size());
		for (String string : stringPool) {
			// The modified UTF-8 encoding used here limits each string to 65535 encoded bytes.
			dos.writeUTF(string);
		}
	}
}
