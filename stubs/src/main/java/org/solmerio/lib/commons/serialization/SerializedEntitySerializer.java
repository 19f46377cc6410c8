// Stand-in for the host engine's org.solmerio.lib.commons.serialization.SerializedEntitySerializer (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.serialization;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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

/** Writes entities of a pool as a Java serialization stream; each entity is written once, later as reference. */
public class SerializedEntitySerializer implements ObjectStreamConstants {

	/** The buffer. */
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	/** The output. */
	private final DataOutputStream out = new DataOutputStream(bytes);

	/** The pool of the entities. */
	private final SerializedEntityPool pool;

	/** Stream handles by pool handle. */
	private final Map<Integer, Integer> handles = new HashMap<>();

	private SerializedEntitySerializer(SerializedEntityPool pool) {
		this.pool = pool;
	}

	/** Writes the entities (with all entities they refer to) as a stream. */
	public static byte[] serializeToBytes(List<SerializedEntityBase> rootEntities) throws IOException {
		if (rootEntities.isEmpty()) {
			throw new IOException("Nothing to serialize");
		}
		SerializedEntitySerializer serializer = new SerializedEntitySerializer(rootEntities.get(0).getPool());
		serializer.out.writeShort(STREAM_MAGIC);
		serializer.out.writeShort(STREAM_VERSION);
		for (SerializedEntityBase entity : rootEntities) {
			serializer.writeContent(entity.getHandle());
		}
		serializer.out.flush();
		return serializer.bytes.toByteArray();
	}

	private void assign(int poolHandle) {
		handles.put(poolHandle, baseWireHandle + handles.size());
	}

	private void writeContent(int poolHandle) throws IOException {
		if (poolHandle == 0) {
			out.writeByte(TC_NULL);
			return;
		}
		Integer streamHandle = handles.get(poolHandle);
		if (streamHandle != null) {
			out.writeByte(TC_REFERENCE);
			out.writeInt(streamHandle);
			return;
		}
		SerializedEntityBase entity = pool.getEntity(poolHandle, SerializedEntityBase.class);
		if (entity instanceof SerializedStringObject) {
			writeString(((SerializedStringObject) entity).getValue(), poolHandle);
		} else if (entity instanceof SerializedClass) {
			writeClass((SerializedClass) entity);
		} else if (entity instanceof SerializedObject) {
			writeObject((SerializedObject) entity);
		} else if (entity instanceof SerializedEnumLiteral) {
			SerializedEnumLiteral literal = (SerializedEnumLiteral) entity;
			out.writeByte(TC_ENUM);
			writeContent(literal.getClassHandle());
			assign(poolHandle);
			writeContent(literal.getLiteralNameHandle());
		} else if (entity instanceof SerializedArrayObject) {
			SerializedArrayObject array = (SerializedArrayObject) entity;
			out.writeByte(TC_ARRAY);
			writeContent(array.getClassHandle());
			assign(poolHandle);
			char elementType = pool.getEntity(array.getClassHandle(), SerializedClass.class).getName().charAt(1);
			out.writeInt(array.getElements().size());
			for (Object element : array.getElements()) {
				writeValue(elementType, element);
			}
		} else {
			byte[] data = ((SerializedBlockData) entity).getData();
			if (data.length <= 0xFF) {
				out.writeByte(TC_BLOCKDATA);
				out.writeByte(data.length);
			} else {
				out.writeByte(TC_BLOCKDATALONG);
				out.writeInt(data.length);
			}
			out.write(data);
		}
	}

	private void writeString(String value, int poolHandle) throws IOException {
		ByteArrayOutputStream utf = new ByteArrayOutputStream();
		for (char c : value.toCharArray()) {
			if (c >= 1 && c < 0x80) {
				utf.write(c);
			} else if (c < 0x800) {
				utf.write(0xC0 | (c >> 6));
				utf.write(0x80 | (c & 0x3F));
			} else {
				utf.write(0xE0 | (c >> 12));
				utf.write(0x80 | ((c >> 6) & 0x3F));
				utf.write(0x80 | (c & 0x3F));
			}
		}
		if (utf.size() <= 0xFFFF) {
			out.writeByte(TC_STRING);
			assign(poolHandle);
			out.writeShort(utf.size());
		} else {
			out.writeByte(TC_LONGSTRING);
			assign(poolHandle);
			out.writeLong(utf.size());
		}
		utf.writeTo(out);
	}

	private void writeClass(SerializedClass serializedClass) throws IOException {
		out.writeByte(TC_CLASSDESC);
		out.writeUTF(serializedClass.getName());
		out.writeLong(serializedClass.getSerialVersionUid());
		assign(serializedClass.getHandle());
		out.writeByte(serializedClass.getFlags());
		out.writeShort(serializedClass.getFields().size());
		for (SerializedClassField field : serializedClass.getFields()) {
			out.writeByte(field.getTypeCode());
			out.writeUTF(field.getName());
			if (field.isReference()) {
				Integer handle = findStringHandle(field.getTypeSignature());
				if (handle == null) {
					writeString(field.getTypeSignature(), new SerializedStringObject(field.getTypeSignature(), pool)
							.getHandle());
				} else {
					writeContent(handle);
				}
			}
		}
		out.writeByte(TC_ENDBLOCKDATA);
		writeContent(serializedClass.getSuperClassHandle());
	}

	/** Returns the handle of a string of the value already written, or {@code null}. */
	private Integer findStringHandle(String value) {
		for (Integer poolHandle : handles.keySet()) {
			SerializedEntityBase entity = pool.getEntity(poolHandle, SerializedEntityBase.class);
			if (entity instanceof SerializedStringObject && ((SerializedStringObject) entity).getValue().equals(value)) {
				return poolHandle;
			}
		}
		return null;
	}

	private void writeObject(SerializedObject object) throws IOException {
		out.writeByte(TC_OBJECT);
		writeContent(object.getClassHandle());
		assign(object.getHandle());
		for (SerializedFieldSet fieldSet : object.getFieldSets()) {
			SerializedClass serializedClass = pool.getEntity(fieldSet.getClassHandle(), SerializedClass.class);
			List<SerializedClassField> fields = serializedClass.getFields();
			for (int i = 0; i < fields.size(); i++) {
				writeValue(fields.get(i).getTypeCode(), fieldSet.getValue(i));
			}
			if ((serializedClass.getFlags() & SC_WRITE_METHOD) != 0) {
				for (int handle : fieldSet.getAnnotationHandles()) {
					writeContent(handle);
				}
				out.writeByte(TC_ENDBLOCKDATA);
			}
		}
	}

	private void writeValue(char typeCode, Object value) throws IOException {
		switch (typeCode) {
		case 'B':
			out.writeByte((Byte) value);
			break;
		case 'C':
			out.writeChar((Character) value);
			break;
		case 'D':
			out.writeDouble((Double) value);
			break;
		case 'F':
			out.writeFloat((Float) value);
			break;
		case 'I':
			out.writeInt((Integer) value);
			break;
		case 'J':
			out.writeLong((Long) value);
			break;
		case 'S':
			out.writeShort((Short) value);
			break;
		case 'Z':
			out.writeBoolean((Boolean) value);
			break;
		default:
			writeContent((Integer) value);
		}
	}
}
