// Stand-in for the host engine's org.solmerio.lib.commons.serialization.objects.SerializedObject (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.serialization.objects;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedClassField;

/** An object of a Java serialization stream: its class and a field set per class of its hierarchy (superclass first). */
public class SerializedObject extends SerializedEntityBase {

	/** The handle of the class description. */
	private final int classHandle;

	/** The field sets, superclass first. */
	private final List<SerializedFieldSet> fieldSets = new ArrayList<>();

	/** The pool. */
	private final SerializedEntityPool pool;

	/** Creates the object in the pool. */
	public SerializedObject(int classHandle, SerializedEntityPool pool) {
		super(pool);
		this.classHandle = classHandle;
		this.pool = pool;
	}

	/** Returns the handle of the class description. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the field sets, superclass first. */
	public List<SerializedFieldSet> getFieldSets() {
		return fieldSets;
	}

	/** Returns the field set at the index (0 is the object's own class, then its superclasses). */
	public SerializedFieldSet getFieldSet(int index) {
		return fieldSets.get(fieldSets.size() - 1 - index);
	}

	/** Returns the value of the field of the name (a handle for references); fails if there is no such field. */
	public Object getFieldValue(String fieldName) {
		int[] position = findField(fieldName);
		return fieldSets.get(position[0]).getValue(position[1]);
	}

	/** Sets the value of the field of the name (a handle for references). */
	public void setFieldValue(String fieldName, Object value) {
		int[] position = findField(fieldName);
		fieldSets.get(position[0]).getValues().set(position[1], value);
	}

	private int[] findField(String fieldName) {
		for (int set = fieldSets.size() - 1; set >= 0; set--) {
			List<SerializedClassField> fields = pool
					.getEntity(fieldSets.get(set).getClassHandle(), SerializedClass.class).getFields();
			for (int i = 0; i < fields.size(); i++) {
				if (fields.get(i).getName().equals(fieldName)) {
					return new int[] { set, i };
				}
			}
		}
		throw new IllegalArgumentException("No field " + fieldName);
	}
}
