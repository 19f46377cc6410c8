// Stand-in for the host engine's org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Base class of value indexes (values stored with Java serialization) of which the engine tracks when they last
 * changed.
 *
 * @param <T>
 *            the type of the values.
 */
public abstract class LastChangeTrackingValueIndexBase<T> extends SerializationBasedValueIndex<T> {

	/** Creates the index on the given store. */
	protected LastChangeTrackingValueIndexBase(IStore store) {
		super(store);
	}
}
