// Stand-in for the host engine's org.solmerio.lib.commons.serialization.objects.SerializedFieldSet (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.serialization.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * The field values an object has for one class of its hierarchy (primitive values boxed, references as handles, 0 for
 * null), followed by the entities its writeObject method wrote (as handles).
 */
public class SerializedFieldSet {

	/** The handle of the class description. */
	private final int classHandle;

	/** The field values, in the order of the class's fields. */
	private final List<Object> values = new ArrayList<>();

	/** The handles of the entities written by the class's writeObject method. */
	private final List<Integer> annotationHandles = new ArrayList<>();

	/** Creates the field set of the class. */
	public SerializedFieldSet(int classHandle) {
		this.classHandle = classHandle;
	}

	/** Returns the handle of the class description. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the value of the field at the index. */
	public Object getValue(int index) {
		return values.get(index);
	}

	/** Returns the values. */
	public List<Object> getValues() {
		return values;
	}

	/** Returns the handles of the entities written by the class's writeObject method. */
	public List<Integer> getAnnotationHandles() {
		return annotationHandles;
	}
}
