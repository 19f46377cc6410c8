// Stand-in for the host engine's org.solmerio.lib.commons.io.SerializationUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;

/** Utility methods for Java serialization. */
public class SerializationUtils {

	/** Returns the Java serialization of the object ({@code null} gives the serialization of null). */
	public static byte[] serializeToByteArray(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	/** Returns a deep copy of the object, made by serializing and deserializing it. */
	public static Serializable cloneBySerialization(Serializable object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(object);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return (Serializable) in.readObject();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
