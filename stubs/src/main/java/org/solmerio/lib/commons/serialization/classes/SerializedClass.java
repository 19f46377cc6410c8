// Stand-in for the host engine's org.solmerio.lib.commons.serialization.classes.SerializedClass (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.serialization.classes;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** A class description of a Java serialization stream: name, serialVersionUID, flags, fields and superclass. */
public class SerializedClass extends SerializedEntityBase {

	/** The class name. */
	private final String name;

	/** The serialVersionUID. */
	private final long serialVersionUid;

	/** The flags (SC_SERIALIZABLE, SC_WRITE_METHOD, SC_ENUM, ...). */
	private final byte flags;

	/** The fields: type code, name and (for objects and arrays) type signature. */
	private final List<SerializedClassField> fields = new ArrayList<>();

	/** The handle of the superclass description, 0 if there is none. */
	private int superClassHandle;

	/** Creates the description in the pool. */
	public SerializedClass(String name, long serialVersionUid, byte flags, SerializedEntityPool pool) {
		super(pool);
		this.name = name;
		this.serialVersionUid = serialVersionUid;
		this.flags = flags;
	}

	/** Returns the class name. */
	public String getName() {
		return name;
	}

	/** Returns the serialVersionUID. */
	public long getSerialVersionUid() {
		return serialVersionUid;
	}

	/** Returns the flags. */
	public byte getFlags() {
		return flags;
	}

	/** Returns the fields. */
	public List<SerializedClassField> getFields() {
		return fields;
	}

	/** Returns the field of the name; fails if there is none. */
	public SerializedClassField getField(String fieldName) {
		return fields.stream().filter(field -> field.getName().equals(fieldName)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("No field " + fieldName + " in " + name));
	}

	/** Returns the handle of the superclass description, 0 if there is none. */
	public int getSuperClassHandle() {
		return superClassHandle;
	}

	/** Sets the handle of the superclass description. */
	public void setSuperClassHandle(int superClassHandle) {
		this.superClassHandle = superClassHandle;
	}
}
