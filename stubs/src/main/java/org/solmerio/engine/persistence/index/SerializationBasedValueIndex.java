// Stand-in for the host engine's org.solmerio.engine.persistence.index.SerializationBasedValueIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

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

	/** Returns the keys (of the given ones) that have a value. */
	public Set<String> getContainedKeys(List<String> keys) throws StorageException {
		Set<String> contained = new HashSet<>();
		List<byte[]> values = store.getWithStrings(keys);
		for (int i = 0; i < keys.size(); i++) {
			if (values.get(i) != null) {
				contained.add(keys.get(i));
			}
		}
		return contained;
	}
}
