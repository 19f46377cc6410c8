// Stand-in for the host engine's org.solmerio.lib.commons.serialization.SerializedEntityParser (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.serialization;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectStreamConstants;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedClassField;
import org.solmerio.lib.commons.serialization.objects.SerializedArrayObject;
import org.solmerio.lib.commons.serialization.objects.SerializedBlockData;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedFieldSet;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/** Parses a Java serialization stream into a pool of entities, without loading any of its classes. */
public class SerializedEntityParser implements ObjectStreamConstants {

	/** The input. */
	private final DataInputStream in;

	/** The pool. */
	private final SerializedEntityPool pool = new SerializedEntityPool();

	/** Pool handles by stream handle. */
	private final Map<Integer, Integer> handles = new HashMap<>();

	private SerializedEntityParser(byte[] data) {
		in = new DataInputStream(new ByteArrayInputStream(data));
	}

	/** Parses the stream. */
	public static SerializedEntityPool parse(byte[] data) throws IOException {
		SerializedEntityParser parser = new SerializedEntityParser(data);
		if (parser.in.readShort() != STREAM_MAGIC || parser.in.readShort() != STREAM_VERSION) {
			throw new IOException("Not a Java serialization stream");
		}
		while (parser.in.available() > 0) {
			int handle = parser.readContent(parser.in.readByte());
			parser.pool.addRootEntity(parser.pool.getEntity(handle, SerializedEntityBase.class));
		}
		return parser.pool;
	}

	/** Registers the entity under the next stream handle. */
	private void assign(SerializedEntityBase entity) {
		handles.put(baseWireHandle + handles.size(), entity.getHandle());
	}

	/** Reads the content after its tag; returns its pool handle (0 for null). */
	private int readContent(byte tag) throws IOException {
		switch (tag) {
		case TC_NULL:
			return 0;
		case TC_REFERENCE:
			return handles.get(in.readInt());
		case TC_STRING:
			return readString(in.readUnsignedShort());
		case TC_LONGSTRING:
			return readString((int) in.readLong());
		case TC_CLASSDESC:
			return readClassDescription();
		case TC_OBJECT:
			return readObject();
		case TC_ENUM:
			return readEnum();
		case TC_ARRAY:
			return readArray();
		case TC_BLOCKDATA:
			return readBlockData(in.readUnsignedByte());
		case TC_BLOCKDATALONG:
			return readBlockData(in.readInt());
		default:
			throw new IOException("Unsupported serialization tag " + tag);
		}
	}

	private int readString(int length) throws IOException {
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		SerializedStringObject string = new SerializedStringObject(decodeModifiedUtf8(bytes), pool);
		assign(string);
		return string.getHandle();
	}

	private int readBlockData(int length) throws IOException {
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new SerializedBlockData(bytes, pool).getHandle();
	}

	private int readClassDescription() throws IOException {
		String name = in.readUTF();
		long serialVersionUid = in.readLong();
		byte flags = in.readByte();
		SerializedClass serializedClass = new SerializedClass(name, serialVersionUid, flags, pool);
		assign(serializedClass);
		int fieldCount = in.readShort();
		for (int i = 0; i < fieldCount; i++) {
			char typeCode = (char) in.readByte();
			String fieldName = in.readUTF();
			String signature = null;
			if (typeCode == 'L' || typeCode == '[') {
				signature = pool.getEntity(readContent(in.readByte()), SerializedStringObject.class).getValue();
			}
			serializedClass.getFields().add(new SerializedClassField(typeCode, fieldName, signature));
		}
		skipAnnotation();
		serializedClass.setSuperClassHandle(readContent(in.readByte()));
		return serializedClass.getHandle();
	}

	private void skipAnnotation() throws IOException {
		byte tag;
		while ((tag = in.readByte()) != TC_ENDBLOCKDATA) {
			readContent(tag);
		}
	}

	private int readObject() throws IOException {
		int classHandle = readContent(in.readByte());
		SerializedObject object = new SerializedObject(classHandle, pool);
		assign(object);
		for (SerializedClass serializedClass : hierarchy(classHandle)) {
			SerializedFieldSet fieldSet = new SerializedFieldSet(serializedClass.getHandle());
			for (SerializedClassField field : serializedClass.getFields()) {
				fieldSet.getValues().add(readValue(field.getTypeCode()));
			}
			if ((serializedClass.getFlags() & SC_WRITE_METHOD) != 0) {
				byte tag;
				while ((tag = in.readByte()) != TC_ENDBLOCKDATA) {
					fieldSet.getAnnotationHandles().add(readContent(tag));
				}
			}
			object.getFieldSets().add(fieldSet);
		}
		return object.getHandle();
	}

	/** Returns the class descriptions from the topmost superclass down to the class. */
	private List<SerializedClass> hierarchy(int classHandle) {
		List<SerializedClass> result = new java.util.ArrayList<>();
		for (int handle = classHandle; handle != 0;) {
			SerializedClass serializedClass = pool.getEntity(handle, SerializedClass.class);
			result.add(0, serializedClass);
			handle = serializedClass.getSuperClassHandle();
		}
		return result;
	}

	private int readEnum() throws IOException {
		int classHandle = readContent(in.readByte());
		SerializedEnumLiteral literal = new SerializedEnumLiteral(classHandle, pool);
		assign(literal);
		literal.setLiteralNameHandle(readContent(in.readByte()));
		return literal.getHandle();
	}

	private int readArray() throws IOException {
		int classHandle = readContent(in.readByte());
		SerializedArrayObject array = new SerializedArrayObject(classHandle, pool);
		assign(array);
		char elementType = pool.getEntity(classHandle, SerializedClass.class).getName().charAt(1);
		int length = in.readInt();
		for (int i = 0; i < length; i++) {
			array.getElements().add(readValue(elementType));
		}
		return array.getHandle();
	}

	private Object readValue(char typeCode) throws IOException {
		switch (typeCode) {
		case 'B':
			return in.readByte();
		case 'C':
			return in.readChar();
		case 'D':
			return in.readDouble();
		case 'F':
			return in.readFloat();
		case 'I':
			return in.readInt();
		case 'J':
			return in.readLong();
		case 'S':
			return in.readShort();
		case 'Z':
			return in.readBoolean();
		default:
			return readContent(in.readByte());
		}
	}

	/** Decodes modified UTF-8 (as written by DataOutput.writeUTF, without the length). */
	private static String decodeModifiedUtf8(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length);
		for (int i = 0; i < bytes.length;) {
			int b = bytes[i++] & 0xFF;
			if (b < 0x80) {
				builder.append((char) b);
			} else if ((b & 0xE0) == 0xC0) {
				builder.append((char) (((b & 0x1F) << 6) | (bytes[i++] & 0x3F)));
			} else {
				builder.append((char) (((b & 0x0F) << 12) | ((bytes[i++] & 0x3F) << 6) | (bytes[i++] & 0x3F)));
			}
		}
		return builder.toString();
	}
}
