// Stand-in for the host engine's org.solmerio.engine.persistence.store.StorageIterator (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store;

/** Iterates over values read lazily from storage; reading may fail with a {@link StorageException}. */
public interface StorageIterator<T> {

	/** Returns whether there is a next value (reading it if needed). */
	boolean hasNext() throws StorageException;

	/** Returns the next value. */
	T next();
}
