// Stand-in for the host engine's org.solmerio.engine.persistence.store.util.StorageUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Utility methods for stores: Java serialization of values, export/import, and key listing. */
public final class StorageUtils {

	/** Marks the end of an exported store. */
	private static final int END_OF_STORE = -1;

	private StorageUtils() {
		// static utility
	}

	/** Serializes the value with Java serialization. */
	public static byte[] serialize(Serializable value) throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			throw new StorageException("Could not serialize " + value, e);
		}
		return bytes.toByteArray();
	}

	/** Deserializes a value written by {@link #serialize(Serializable)}; {@code null} gives {@code null}. */
	@SuppressWarnings("unchecked")
	public static <T> T deserialize(byte[] bytes) throws StorageException {
		if (bytes == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new StorageException("Could not deserialize value", e);
		}
	}

	/**
	 * Writes a value compactly: strings, integers, longs, doubles and booleans with a type tag, other values with
	 * Java serialization. {@code null} is allowed.
	 */
	public static void writeCompactObject(Object value, DataOutputStream out) throws IOException {
		if (value == null) {
			out.writeByte(0);
		} else if (value instanceof String) {
			out.writeByte(1);
			out.writeUTF((String) value);
		} else if (value instanceof Integer) {
			out.writeByte(2);
			out.writeInt((Integer) value);
		} else if (value instanceof Long) {
			out.writeByte(3);
			out.writeLong((Long) value);
		} else if (value instanceof Double) {
			out.writeByte(4);
			out.writeDouble((Double) value);
		} else if (value instanceof Boolean) {
			out.writeByte(5);
			out.writeBoolean((Boolean) value);
		} else {
			out.writeByte(9);
			byte[] bytes;
			try {
				bytes = serialize((Serializable) value);
			} catch (StorageException e) {
				throw new IOException(e);
			}
			out.writeInt(bytes.length);
			out.write(bytes);
		}
	}

	/** Reads a value written by {@link #writeCompactObject(Object, DataOutputStream)}. */
	public static Object readCompactObject(DataInputStream in) throws IOException {
		byte tag = in.readByte();
		switch (tag) {
		case 0:
			return null;
		case 1:
			return in.readUTF();
		case 2:
			return in.readInt();
		case 3:
			return in.readLong();
		case 4:
			return in.readDouble();
		case 5:
			return in.readBoolean();
		case 9:
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			try {
				return deserialize(bytes);
			} catch (StorageException e) {
				throw new IOException(e);
			}
		default:
			throw new IOException("Unknown type tag " + tag);
		}
	}

	/** Deserializes each of the values; {@code null} entries stay {@code null}. */
	public static <T> List<T> deserializeValues(List<byte[]> values) throws StorageException {
		List<T> result = new ArrayList<>(values.size());
		for (byte[] value : values) {
			result.add(deserialize(value));
		}
		return result;
	}

	/** Deserializes a serialized list of strings; {@code null} gives {@code null}. */
	public static ArrayList<String> deserializeStringList(byte[] bytes) throws StorageException {
		List<String> list = deserialize(bytes);
		if (list == null || list instanceof ArrayList) {
			return (ArrayList<String>) list;
		}
		return new ArrayList<>(list);
	}

	/**
	 * Writes all entries of the store to the stream, each as key length, key, value length and value, followed by
	 * {@value #END_OF_STORE}.
	 */
	public static void exportStore(IStore store, DataOutputStream out) throws StorageException, IOException {
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(new byte[0]);
		for (int i = 0; i < entries.size(); i++) {
			writeBytes(out, entries.getFirst(i));
			writeBytes(out, entries.getSecond(i));
		}
		out.writeInt(END_OF_STORE);
	}

	/** Reads the entries written by {@link #exportStore(IStore, DataOutputStream)} into the store. */
	public static void importStore(IStore store, DataInputStream in) throws StorageException, IOException {
		int keyLength;
		while ((keyLength = in.readInt()) != END_OF_STORE) {
			byte[] key = new byte[keyLength];
			in.readFully(key);
			byte[] value = new byte[in.readInt()];
			in.readFully(value);
			store.put(key, value);
		}
	}

	private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	/** Removes all entries of the store. */
	public static void clearStore(IStore store) throws StorageException {
		store.removeByPrefix(new byte[0]);
	}

	/** Copies all entries of the source store into the target store. */
	public static void copyStore(IStore source, IStore target) throws StorageException {
		target.put(source.getEntriesStartingWith(new byte[0]));
	}

	/** Returns the number of keys in the store. */
	public static int keyCount(IStore store) throws StorageException {
		return listKeys(store).size();
	}

	/** Returns all keys of the store. */
	public static List<byte[]> listKeys(IStore store) throws StorageException {
		return listKeysStartingWith(new byte[0], store);
	}

	/** Returns all keys of the store that start with the prefix. */
	public static List<byte[]> listKeysStartingWith(byte[] prefix, IStore store) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(prefix, (key, value) -> keys.add(key));
		return keys;
	}

	/** Returns all keys of the store that start with the string prefix. */
	public static List<byte[]> listKeysStartingWith(String prefix, IStore store) throws StorageException {
		return listKeysStartingWith(prefix.getBytes(StandardCharsets.UTF_8), store);
	}

	/** Returns all keys of the store as strings. */
	public static List<String> listStringKeys(IStore store) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (byte[] key : listKeys(store)) {
			keys.add(new String(key, StandardCharsets.UTF_8));
		}
		return keys;
	}

	/** Returns all entries of the store with the keys as strings. */
	public static PairList<String, byte[]> listStringKeysAndValues(IStore store) throws StorageException {
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(new byte[0]);
		PairList<String, byte[]> result = new PairList<>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			result.add(new String(entries.getFirst(i), StandardCharsets.UTF_8), entries.getSecond(i));
		}
		return result;
	}
}
