package com.melnevo.index.migration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Reads and writes Java-serialized values whose classes were renamed or changed: stored class names are mapped to
 * migration-local copies of the classes when reading, and the local copies are written under the stored names.
 * <ul>
 * <li>unmigrated classes are only read (stored name to local class),
 * <li>migrated classes are only written (local class to stored name),
 * <li>intermediate classes are both read and written.
 * </ul>
 * The local copies must have the stored classes' fields and serialVersionUID.
 */
public class ClassNameMigrator {

	/** Local classes by stored class name, used when reading. */
	private final Map<String, Class<?>> readMapping = new HashMap<>();

	/** Stored class names by local class, used when writing. */
	private final Map<Class<?>, String> writeMapping = new HashMap<>();

	/** Reads values of the stored class as the local class. */
	public void registerUnmigratedClass(String storedClassName, Class<?> localClass) {
		// A later registration for the same stored name replaces the earlier local class.
		readMapping.put(storedClassName, localClass);
	}

	/** Writes values of the local class under the stored class name. */
	public void registerMigratedClass(String storedClassName, Class<?> localClass) {
		writeMapping.put(localClass, storedClassName);
	}

	/** Reads values of the stored class as the local class and writes them under the stored name. */
	public void registerIntermediateClass(String storedClassName, Class<?> localClass) {
		registerUnmigratedClass(storedClassName, localClass);
		registerMigratedClass(storedClassName, localClass);
	}

	/** Returns the name under which values of the class are written. */
	public String getStoredClassName(Class<?> localClass) {
		// Classes without a registration are written under their own name.
		return writeMapping.getOrDefault(localClass, localClass.getName());
	}

	/** Deserializes the value, reading the registered stored classes as their local copies. */
	@SuppressWarnings("unchecked")
	public <T> T deserialize(byte[] value) throws StorageException {
		try (ObjectInputStream in = new MigratingInputStream(new ByteArrayInputStream(value))) {
			// The cast is unchecked, so a value of the wrong type fails only where the caller uses
			// it.
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new StorageException("Cannot deserialize migrated value", e);
		}
	}

	/** Serializes the value, writing the registered local classes under their stored names. */
	public byte[] serialize(Object value) throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new MigratingOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			throw new StorageException("Cannot serialize migrated value", e);
		}
		// Read after the stream is closed, so all buffered data has been flushed into the array.
		return bytes.toByteArray();
	}

	/** Reads stored classes as their local copies. */
	private class MigratingInputStream extends ObjectInputStream {

		private MigratingInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
			ObjectStreamClass stored = super.readClassDescriptor();
			// Only an exact stored name matches; other descriptors are used as read.
			Class<?> localClass = readMapping.get(stored.getName());
			if (localClass == null) {
				return stored;
			}
			// The local class's descriptor replaces the stored one, so its fields and
			// serialVersionUID must match the stream.
			return ObjectStreamClass.lookup(localClass);
		}
	}

	/** Writes local classes under their stored names. */
	private class MigratingOutputStream extends ObjectOutputStream {

		/** Stream protocol flag: the class has a writeObject method. */
		private static final byte SC_WRITE_METHOD = 0x01;

		/** Stream protocol flag: the class is serializable. */
		private static final byte SC_SERIALIZABLE = 0x02;

		/** Stream protocol flag: the class is an enum. */
		private static final byte SC_ENUM = 0x10;

		private MigratingOutputStream(OutputStream out) throws IOException {
			super(out);
		}

		@Override
		protected void writeClassDescriptor(ObjectStreamClass descriptor) throws IOException {
			Class<?> localClass = descriptor.forClass();
			// A descriptor not bound to a local class is written normally.
			String storedName = localClass == null ? null : writeMapping.get(localClass);
			if (storedName == null) {
				super.writeClassDescriptor(descriptor);
				return;
			}
			// the layout of ObjectStreamClass.writeNonProxy, with the stored name
			writeUTF(storedName);
			// The local copy's serialVersionUID is written, so it must equal that of the stored
			// class.
			writeLong(descriptor.getSerialVersionUID());
			// Every class written here is marked serializable. Enums carry no field data, so the
			// writeObject flag is checked only for other classes.
			byte flags = SC_SERIALIZABLE;
			if (localClass.isEnum()) {
				flags |= SC_ENUM;
			} else if (hasWriteObjectMethod(localClass)) {
				flags |= SC_WRITE_METHOD;
			}
			writeByte(flags);
			ObjectStreamField[] fields = descriptor.getFields();
			writeShort(fields.length);
			for (ObjectStreamField field : fields) {
				writeByte(field.getTypeCode());
				writeUTF(field.getName());
				if (!field.isPrimitive()) {
					// Object type strings go through writeObject so repeated ones become back
					// references, as in the default format.
					writeObject(field.getTypeString());
				}
			}
		}

		/**
		 * Only a private, non-static writeObject declared on the class itself counts, matching
		 * what serialization calls.
		 */
		private boolean hasWriteObjectMethod(Class<?> type) {
			try {
				Method method = type.getDeclaredMethod("writeObject", ObjectOutputStream.class);
				return Modifier.isPrivate(method.getModifiers()) && !Modifier.isStatic(method.getModifiers());
			} catch (NoSuchMethodException e) {
				return false;
			}
		}
	}
}
