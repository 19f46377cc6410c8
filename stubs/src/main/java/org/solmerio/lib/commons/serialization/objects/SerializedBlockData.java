// Stand-in for the host engine's org.solmerio.lib.commons.serialization.objects.SerializedBlockData (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.serialization.objects;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** Raw data a writeObject method wrote into a Java serialization stream. */
public class SerializedBlockData extends SerializedEntityBase {

	/** The data. */
	private final byte[] data;

	/** Creates the block in the pool. */
	public SerializedBlockData(byte[] data, SerializedEntityPool pool) {
		super(pool);
		this.data = data;
	}

	/** Returns the data. */
	public byte[] getData() {
		return data;
	}
}
