// Stand-in for the host engine's org.solmerio.engine.index.repository.ResultListCallback (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * A store scan callback that deserializes the values it is given and collects them; a value that cannot be read is
 * kept as the exception to throw when the result is asked for.
 */
public class ResultListCallback<T> implements IKeyValueCallback {

	/** The values read so far. */
	private final List<T> result = new ArrayList<>();

	/** The first exception that occurred while reading, if any. */
	private StorageException exception;

	@Override
	public void callback(byte[] key, byte[] value) {
		try {
			result.add(StorageUtils.deserialize(value));
		} catch (StorageException e) {
			if (exception == null) {
				exception = e;
			}
		}
	}

	/** Returns the values read, or throws the exception that occurred while reading. */
	public List<T> getResultOrThrowException() throws StorageException {
		if (exception != null) {
			throw exception;
		}
		return result;
	}
}
