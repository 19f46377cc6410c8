// Stand-in for the host engine's org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

import java.io.Serializable;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Base class of value indexes whose values are stored with Java serialization (the values must be serializable).
 *
 * @param <T>
 *            the type of the values.
 */
public abstract class SerializationBasedValueIndexBase<T> extends ValueIndexBase<T> {

	/** Creates the index on the given store. */
	protected SerializationBasedValueIndexBase(IStore store) {
		super(store);
	}

	@Override
	protected byte[] valueToByteArray(T value) throws StorageException {
		return StorageUtils.serialize((Serializable) value);
	}

	@Override
	protected T byteArrayToValue(byte[] bytes) throws StorageException {
		return StorageUtils.deserialize(bytes);
	}
}
