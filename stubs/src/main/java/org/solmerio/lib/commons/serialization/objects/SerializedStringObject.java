// Stand-in for the host engine's org.solmerio.lib.commons.serialization.objects.SerializedStringObject (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.serialization.objects;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** A string of a Java serialization stream. */
public class SerializedStringObject extends SerializedEntityBase {

	/** The value. */
	private String value;

	/** Creates the string in the pool. */
	public SerializedStringObject(String value, SerializedEntityPool pool) {
		super(pool);
		this.value = value;
	}

	/** Returns the value. */
	public String getValue() {
		return value;
	}

	/** Sets the value. */
	public void setValue(String value) {
		this.value = value;
	}
}
