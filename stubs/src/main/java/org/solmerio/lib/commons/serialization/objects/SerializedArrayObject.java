// Stand-in for the host engine's org.solmerio.lib.commons.serialization.objects.SerializedArrayObject (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.serialization.objects;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** An array of a Java serialization stream: its class and its elements (boxed primitives or handles, 0 for null). */
public class SerializedArrayObject extends SerializedEntityBase {

	/** The handle of the class description. */
	private final int classHandle;

	/** The elements. */
	private final List<Object> elements = new ArrayList<>();

	/** Creates the array in the pool. */
	public SerializedArrayObject(int classHandle, SerializedEntityPool pool) {
		super(pool);
		this.classHandle = classHandle;
	}

	/** Returns the handle of the class description. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the elements. */
	public List<Object> getElements() {
		return elements;
	}
}
