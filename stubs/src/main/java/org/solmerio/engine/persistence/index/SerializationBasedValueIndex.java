// Stand-in for the host engine's org.solmerio.engine.persistence.index.SerializationBasedValueIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;

/**
 * A value index whose values are stored with Java serialization.
 *
 * @param <T>
 *            the type of the values.
 */
public class SerializationBasedValueIndex<T> extends SerializationBasedValueIndexBase<T> {

	/** Creates the index on the given store. */
	public SerializationBasedValueIndex(IStore store) {
		super(store);
	}
}
