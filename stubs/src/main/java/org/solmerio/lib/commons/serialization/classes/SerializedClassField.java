// Stand-in for the host engine's org.solmerio.lib.commons.serialization.classes.SerializedClassField (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.serialization.classes;

/** A field of a class description: type code ('B', 'I', 'L', '[', ...), name and type signature of objects. */
public class SerializedClassField {

	/** The type code. */
	private final char typeCode;

	/** The name. */
	private String name;

	/** The type signature of object and array fields, else {@code null}. */
	private final String typeSignature;

	/** Creates the field. */
	public SerializedClassField(char typeCode, String name, String typeSignature) {
		this.typeCode = typeCode;
		this.name = name;
		this.typeSignature = typeSignature;
	}

	/** Returns the type code. */
	public char getTypeCode() {
		return typeCode;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Renames the field. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the type signature of object and array fields, else {@code null}. */
	public String getTypeSignature() {
		return typeSignature;
	}

	/** Returns whether the field holds a reference (object or array). */
	public boolean isReference() {
		return typeCode == 'L' || typeCode == '[';
	}
}
